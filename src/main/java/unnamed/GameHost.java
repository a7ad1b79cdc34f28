package unnamed;

import javax.microedition.media.Player;

public final class GameHost {
    // sound volume
    public static int volume = 100;

    public static final int[] menuOptions = { 0, 1, 2, 3 };

    // set when the volume changes, cleared after each update
    public static boolean volumeChanged;

    // singleton instance
    private static GameHost instance;

    private LoadingCanvas loader;
    private RecordStorage settings;
    private VibrationController vibration;

    private int[] channelSounds;
    private int[] lruOrder;

    // master copy of sound/vibration preferences
    private boolean bgmOn, sfxOn, vibrateOn;

    private int lastSound;

    // channel 0 is reserved for bgm
    private SoundChannel[] channels;

    public static void init() {
        GameHost instance = new GameHost();
        GameHost.instance = instance;

        // logical id of last played bgm track
        instance.lastSound = -1;

        // ref to loader instance
        instance.loader = LoadingCanvas.getInstance();

        // ref to recordstore instance
        instance.settings = RecordStorage.getInstance();

        instance.vibration = new VibrationController();
        instance.vibration.attach();

        // channels/players
        instance.channels = new SoundChannel[10];

        // sound id loaded on each channel
        instance.channelSounds = new int[10];

        // channel management
        instance.lruOrder = new int[9];

        for (int i = 0; i < instance.channelSounds.length; i++) {
            instance.channelSounds[i] = -1;
        }

        for (int i = 0; i < instance.lruOrder.length; i++) {
            instance.lruOrder[i] = i + 1;
        }

        instance.bgmOn = instance.settings.getInt("BF", 1) == 1;
        instance.sfxOn = instance.settings.getInt("SF", 1) == 1;
        instance.vibrateOn = instance.settings.getInt("VF", 1) == 1;

        GameHost.volume = instance.settings.getInt("SV", 100);

        instance.setBgmOn(instance.bgmOn);

        GameHost.volumeChanged = true;
    }

    public static GameHost getInstance() {
        return instance;
    }

    public final void update() {
        // advance sound effect channel
        if (sfxOn && channels[lruOrder[lruOrder.length - 1]] != null)
            channels[lruOrder[lruOrder.length - 1]].advance();

        // advance background music channel
        if (bgmOn && channels[0] != null)
            channels[0].advance();

        // prevent pending vibrations
        if (!vibrateOn)
            stopVibration();

        vibration.pulse();

        // clear volume flag
        volumeChanged = false;
    }

    public static void destroy() {
        instance.settings = null;
        instance.loader = null;

        instance.vibration.detach();
        instance.vibration = null;

        for (int i = 0; i < instance.channels.length; i++) {
            if (instance.channels[i] != null) {
                instance.channels[i].close();
                instance.channels[i] = null;
            }
        }

        instance.channelSounds = null;
        instance.lruOrder = null;

        GameHost.instance = null;
    }

    public final void vibrateContinuously() {
        vibration.pulsesLeft = -1;
    }

    public final void stopVibration() {
        vibration.pulsesLeft = 0;
    }

    public final void stopMusic() {
        if (channels[0] != null) {
            channelSounds[0] = -1;
            channels[0].close();
            channels[0] = null;
        }
    }

    public final void replayLast() {
        if (lastSound != -1) {
            playMusic(lastSound, true);
        }
    }

    public final void vibrate(int ms) {
        vibration.pulsesLeft = 10;
    }

    // play a sound
    public final void play(int id, boolean looping) {
        if (bgmOn) {
            playMusic(id, false);
        } else if (sfxOn) {
            playEffect(id, false);
        }
    }

    // start playing music track
    public final void playMusic(int id, boolean store) {
        if (store)
            lastSound = id;
        else
            lastSound = -1;

        // channel 0 reserved for music
        if (bgmOn) {
            releaseChannel(0);

            loadChannel(id, 0);

            // assign id to channel 0
            channelSounds[0] = id;

            // play
            startChannel(0, store);
        }
    }

    // start playing sound effect
    public final void playEffect(int id, boolean looping) {
        int freeChannel = 0;

        // check whether the sfx id is already loaded
        for (int i = 0; i < lruOrder.length; i++) {
            if (id == channelSounds[lruOrder[i]]) {
                freeChannel = i;
                break;
            }
        }

        // attempt to free channel
        if (freeChannel == 0) {
            // release channel in use
            releaseChannel(lruOrder[freeChannel]);

            // load new player
            loadChannel(id, lruOrder[freeChannel]);
        }

        // get and sort by least recently used
        int channel = lruOrder[freeChannel];

        // assign id to channel
        channelSounds[channel] = id;

        for (int i = freeChannel + 1; i < lruOrder.length; i++) {
            lruOrder[i - 1] = lruOrder[i];
        }

        lruOrder[lruOrder.length - 1] = channel;

        // play
        if (sfxOn) {
            startChannel(channel, looping);
        }
    }

    public final void setVolume(int volume) {
        GameHost.volume = volume;
        GameHost.volumeChanged = true;
        saveSettings();
    }

    public static int getVolume() {
        return GameHost.volume;
    }

    public final boolean isBgmOn() {
        return bgmOn;
    }

    public final void setBgmOn(boolean value) {
        this.bgmOn = value;
        if (this.bgmOn)
            sfxOn = false;
        saveSettings();
    }

    public final boolean isSfxOn() {
        return sfxOn;
    }

    public final void setSfxOn(boolean value) {
        this.sfxOn = value;
        if (this.sfxOn)
            bgmOn = false;
        saveSettings();
    }

    public final boolean isVibrateOn() {
        return vibrateOn;
    }

    public final void setVibrateOn(boolean value) {
        this.vibrateOn = value;
        saveSettings();
    }

    private void saveSettings() {
        settings.setInt("BF", bgmOn ? 1 : 0);
        settings.setInt("SF", sfxOn ? 1 : 0);
        settings.setInt("VF", vibrateOn ? 1 : 0);
        settings.setInt("SV", volume);

        settings.save();
    }

    private void releaseChannel(int id) {
        if (channels[id] != null) {
            channels[id].close();
            channels[id] = null;
        }
    }

    private void loadChannel(int soundId, int destIndex) {
        channels[destIndex] = new SoundChannel();

        Player srcPlayer = loader.createPlayer(soundId);

        channels[destIndex].active = false;
        channels[destIndex].looping = false;
        channels[destIndex].player = srcPlayer;
    }

    // mark the channel for playback
    private void startChannel(int id, boolean looping) {
        if (channels[id] != null) {
            channels[id].active = true;
            if (looping)
                channels[id].looping = true;
            else
                channels[id].looping = false;
        }
    }
}
