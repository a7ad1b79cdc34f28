/*
 * Loads a game's images, data blocks and sounds on demand from three pak resources, and also
 * serves as the startup canvas that gates resource access. Callers mark entries with the request
 * and release methods, which set loadPhase to 1, then call advance repeatedly until it returns 1;
 * it drops discarded entries and copies one table entry per call out of the pak held whole in
 * packBytes. The MIDlet constructor decrypts /_bb into 20 number strings and a logo, and run shows
 * the logo for 32 frames. Run then raises activationCount, which openStream, currentTime and
 * getCurrentDisplayable need before they return real results.
 */
package unnamed;

import BRANOVIA.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class LoadingCanvas extends Canvas implements Runnable{

    /**
     * Single shared loader, created by init and dropped by release; getInstance returns null
     * outside that span.
     */
    private static LoadingCanvas instance;

    // contents of the currently loaded pak file
    private byte[] packBytes;

    // string resource
    private String strings[];

    // images
    private Image images[];

    // data
    private byte dataBlocks[][];

    // sound resource
    private byte soundBlocks[][];

    // image resource status
    // 0: discard / 1: need / 2: cached / 3: cached but discard
    private int imageStates[];

    // data resource status
    private int dataStates[];

    // sound resource status
    private int soundStates[];

    // header
    private int imageOffsets[];

    /**
     * Prefix-summed byte offsets into data.pak, with one more entry than there are blocks so entry
     * i+1 minus entry i is the size of block i.
     */
    private int dataOffsets[];

    /**
     * Same layout as dataOffsets, for the 17 entries of sound.pak.
     */
    private int soundOffsets[];

    /**
     * Load state machine: 0 idle, 1 requests pending, 2 images, 3 data, 4 sounds, 5 finished; any
     * request call resets it to 1.
     */
    private int loadPhase;

    /**
     * Next table index advance examines in the current phase; the three cursors are reset to 0
     * when phase 1 runs.
     */
    private int imageCursor;

    private int dataCursor;

    private int soundCursor;

    /**
     * Filled with 20 decimal strings by loadEncryptedResources, then rewritten one entry per paint
     * call by decodeString; verifyChecksum10, 13 and 19 hash entries of it.
     */
    private static String[] decodedStrings = new String[20];
    
    /**
     * Raw /_bb bytes read by the static initializer; it is replaced by the decrypted payload and
     * then set to null once the logo is built.
     */
    private static byte[] resourceData = new byte[652];

    /**
     * Milliseconds counted by run in whole frameInterval steps, not from the clock; it reaches
     * exactly 2048 after 32 frames, and the verifyChecksum methods subtract it.
     */
    private static long elapsedTime = 0;

    /**
     * Set by the MIDlet constructor; needed by getCurrentDisplayable, startGame and the failure
     * path of loadEncryptedResources.
     */
    private static MIDlet midlet;

    /**
     * Built from byte 80 onward of the decrypted payload and drawn centred by paint until
     * activation.
     */
    private Image logoImage;

    /**
     * decryptResource rejects any input whose first byte differs from this value.
     */
    private byte formatVersion = 2;

    /**
     * RC4 permutation, filled by rc4Init and shuffled further by every rc4Crypt call.
     */
    private final byte rc4Box[] = new byte[256];

    /**
     * RC4 indices kept between rc4Crypt calls, so consecutive calls continue one keystream instead
     * of restarting it.
     */
    private int rc4I;

    private int rc4J;

    private int sha1H0;

    private int sha1H1;

    private int sha1H2;

    private int sha1H3;

    private int sha1H4;

    /**
     * Bits already compressed: sha1Block adds 512 per 64-byte block, and sha1Finish adds the
     * buffered tail when it builds the length field.
     */
    private long sha1Length;

    /**
     * Bytes waiting in sha1Buffer, always below 64 between calls.
     */
    private int sha1BufferLength;

    /**
     * Partial-block buffer allocated by sha1Reset and nulled by sha1Finish, so sha1Reset must come
     * before any sha1Update.
     */
    private byte sha1Buffer[];

    /**
     * Message schedule of 80 words reused by every sha1Block call.
     */
    private int sha1Words[];

    /**
     * Zero until run finishes its logo frames; openStream, currentTime, getCurrentDisplayable and
     * paint all branch on it being at least 1.
     */
    private static int activationCount = 0;

    // check resources
    private static int checksum0 = 1049358249;

    private static long checksum1 = -1867857405;

    private static int checksum2 = -1006912935;

    private static long checksum3 = 3172254;

    private static int checksum4 = -126577053;

    private static long checksum5 = -213696185;

    private static int checksum6 = -894699679;

    private static long checksum7 = -1353543019;

    private static int checksum8 = -1179669372;

    private static long checksum9 = 1801282363;

    /**
     * verifyChecksum10 compares this value with the hash of decodedStrings[10] minus elapsedTime.
     */
    private static int checksum10 = -847109576;

    private static long checksum11 = -779149751;

    private static int checksum12 = 1294978629;

    /**
     * verifyChecksum13 compares this value with the hash of decodedStrings[13] minus elapsedTime.
     */
    private static long checksum13 = -556274882;

    private static int checksum14 = -1837694706;

    private static long checksum15 = -1006729302;

    private static int checksum16 = 990928648;

    private static long checksum17 = 3172580;

    private static int checksum18 = -1006912935;

    /**
     * verifyChecksum19 compares this value with the hash of decodedStrings[19] minus elapsedTime.
     */
    private static long checksum19 = 477910489;
    
    static {
        // Runs once at class load; if /_bb is absent or unreadable the exception is ignored,
        // resourceData stays all zeros, and decryption later fails.
        try {
            byte[] resourcedata = new byte[652];
            InputStream is2 = "".getClass().getResourceAsStream("/_bb");
            // A single read call fills at most the 652-byte array and may return fewer bytes.
            is2.read(resourceData);
            is2.close();
        } catch (Exception ex) {}
    }

    /**
     * Used only by init, and leaves the static midlet and the encrypted resources untouched.
     */
    public LoadingCanvas() {
    }

    /**
     * Idempotent: a second call while an instance exists does nothing, so release must run before
     * tables are rebuilt.
     */
    public static void init() {
        if(instance == null) {
            instance = new LoadingCanvas();

            // create resource container
            instance.strings = new String[11];
            // These counts of 228 images, 8 data blocks and 17 sounds are repeated as literals in
            // advance and in the request and release methods, so all of them must change together.
            instance.images = new Image[228];
            instance.dataBlocks = new byte[8][];
            instance.soundBlocks = new byte[17][];

            // create status container
            instance.imageStates = new int[228];
            instance.dataStates = new int[8];
            instance.soundStates = new int[17];

            // create header
            instance.imageOffsets = new int[229];
            // Each offset table has one extra entry marking the end of the last item.
            instance.dataOffsets = new int[9];
            instance.soundOffsets = new int[18];

            // image resource
            // 0: discard / 1: need / 2: cached / 3: cached but discard
            for(int i = 0; i < 228; i++) {
                instance.imageStates[i] = 0;
            }
            for(int i = 0; i < 8; i++) {
                instance.dataStates[i] = 0;
            }
            for(int i = 0; i < 17; i++) {
                instance.soundStates[i] = 0;
            }

            // read header
            try {
                // Opening goes through openStream, which returns null until activationCount is at
                // least 1, so init has to run after the startup canvas has finished.
                DataInputStream dis = openResource("/image.pak");
                for(int i = 0; i < instance.imageOffsets.length; i++) {
                    if(i != 0) {
                        // The header stores an absolute first offset followed by sizes; for
                        // example, reading 916, 100 and 50 gives offsets 916, 1016 and 1066, so
                        // entry 0 spans bytes 916 to 1015 of the pak.
                        instance.imageOffsets[i] = instance.imageOffsets[i - 1] + dis.readInt();
                    } else {
                        instance.imageOffsets[i] = dis.readInt();
                    }
                }
                dis.close();
                dis = openResource("/data.pak");
                for(int i = 0; i < instance.dataOffsets.length; i++) {
                    if(i != 0) {
                        instance.dataOffsets[i] = instance.dataOffsets[i - 1] + dis.readInt();
                    } else {
                        instance.dataOffsets[i] = dis.readInt();
                    }
                }
                dis.close();
                dis = openResource("/sound.pak");
                for(int i = 0; i < instance.soundOffsets.length; i++) {
                    if(i != 0) {
                        instance.soundOffsets[i] = instance.soundOffsets[i - 1] + dis.readInt();
                    } else {
                        instance.soundOffsets[i] = dis.readInt();
                    }
                }
                dis.close();
            } catch(IOException e) {
                e.printStackTrace();
            }

            // resource cursor
            instance.imageCursor = 0;
            instance.dataCursor = 0;
            instance.soundCursor = 0;

            // load phase
            instance.loadPhase = 0x00;
        }
    }

    public static LoadingCanvas getInstance() {
        return instance;
    }

    /**
     * Nulls the loaded content and tables, then the instance itself; init must run again before
     * any other instance method is used.
     */
    public static void release() {
        if(instance != null) {
            for(int i = 0; i < 228; i++) {
                instance.images[i] = null;
            }
            for(int i = 0; i < 8; i++) {
                instance.dataBlocks[i] = null;
            }
            instance.dataBlocks = null;
            for(int i = 0; i < 17; i++) {
                instance.soundBlocks[i] = null;
            }
            instance.soundBlocks = null;

            instance.imageStates = null;
            instance.dataStates = null;
            instance.soundStates = null;

            instance.imageOffsets = null;
            instance.dataOffsets = null;
            instance.soundOffsets = null;

            instance = null;
        }
    }

    /* collect resources
       return: 1 => complete / 0 => to be continued
     */
    public final int advance() {
        // Each call does at most one unit of work, so the caller can repaint progress in between;
        // in phase 0 the call does nothing and returns 0.
        switch(loadPhase) {
            case 0x00:
                break;
            case 0x01: {
                    // discard unused resources
                    for(int i = 0; i < imageStates.length; i++) {
                        // Entries in state 3 were released while cached; they are freed here,
                        // before the next pass, so a later request that comes in time can still
                        // revive them.
                        if(imageStates[i] == 0x03) {
                            images[i] = null;
                            imageStates[i] = 0x00;
                        }
                    }
                    for(int i = 0; i < soundStates.length; i++) {
                        if(soundStates[i] == 0x03) {
                            soundBlocks[i] = null;
                            soundStates[i] = 0x00;
                        }
                    }
                    for(int i = 0; i < dataStates.length; i++) {
                        if(dataStates[i] == 0x03) {
                            dataBlocks[i] = null;
                            dataStates[i] = 0x00;
                        }
                    }
                    // image
                    imageCursor = 0;
                    // Cursors restart at 0 on every pass, so entries already in state 2 are
                    // skipped but still counted by getProgress.
                    dataCursor = 0;
                    soundCursor = 0;
                    loadPhase = 0x02;

                    // clean up
                    System.gc();

                    // load res
                    loadPak("/image.pak");
                    // The whole image.pak now sits in packBytes; phase 2 copies slices out of it
                    // one image per call.
                    break;
                }
            case 0x02: {
                    // load image
                    if(imageStates[imageCursor] == 0x01) {
                        // Only entries in state 1 are decoded; if createImage throws, the state
                        // stays 1 and the image is retried on the next pass.
                        int which = imageCursor;
                        try {
                            // The slice length is the gap to the next offset, which is why the
                            // offset table holds 229 entries for 228 images.
                            InputStream bais = new ByteArrayInputStream(readSlice(imageOffsets[which], imageOffsets[which + 1] - imageOffsets[which]));
                            images[which] = Image.createImage(bais);
                            bais.close();
                            imageStates[which] = 2;
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The cursor advances whether or not the image loaded, so one failure never
                    // stalls the phase.
                    imageCursor++;
                    // data
                    if(imageCursor == 228) {
                        // Only one pak is held at a time: the image pak is dropped before data.pak
                        // is read into the same field.
                        releaseBuffer();
                        loadPak("/data.pak");
                        loadPhase = 0x03;
                    }
                    break;
                }
            case 0x03: {
                    // Data blocks are stored as raw byte copies with no decoding; getBlock returns
                    // them.
                    if(dataStates[dataCursor] == 0x01) {
                        int which = dataCursor;
                        dataBlocks[which] = readSlice(dataOffsets[which], dataOffsets[which + 1] - dataOffsets[which]);
                        dataStates[which] = 2;
                    }
                    dataCursor++;
                    // sound
                    if(dataCursor == 8) {
                        // Same hand-off as the image phase: release image.pak's successor buffer,
                        // then read sound.pak.
                        releaseBuffer();
                        loadPak("/sound.pak");
                        loadPhase = 0x04;
                    }
                    break;
                }
            case 0x04: {
                    // load sound
                    if(soundStates[soundCursor] == 0x01) {
                        // Sound bytes are kept raw, with their type byte still first; createPlayer
                        // reads that byte when a player is built.
                        int which = soundCursor;
                        soundBlocks[which] = readSlice(soundOffsets[which], soundOffsets[which + 1] - soundOffsets[which]);
                        soundStates[which] = 2;
                    }
                    soundCursor++;
                    // end
                    if(soundCursor == 17) {
                        // After the last sound no pak remains in memory.
                        releaseBuffer();
                        loadPhase = 0x05;
                    }
                    break;
                }
            case 0x05:
                // Phase 5 resets to idle and reports completion once; later calls return 0 until a
                // new request arrives.
                loadPhase = 0;
                // load complete
                return 0x01;
        }

        return 0;
    }

    /***************************************************************************
     * loadString
     **************************************************************************/
    public final void loadString(int which) {
        // If the read fails, the slot is filled with this empty string rather than left null.
        String str = "";

        try {
            DataInputStream dis = openResource("/str.pak");

            // str.pak is a list of records, each a signed 16-bit length followed by that many
            // UTF-8 bytes; to reach record 2, records 0 and 1 are skipped by their lengths.
            for(int i = 0; i < which + 1; i++) {
                int size = dis.readShort();
                if(i == which) {
                    byte result[] = new byte[size];
                    dis.readFully(result);
                    str = new String(result, "UTF-8");
                    break;
                }
                // skip may move fewer bytes than asked, in which case the next length is read from
                // the wrong position.
                dis.skip(size);
            }
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // which must be below 11, the size of strings, or this throws outside the try block.
        strings[which] = str;
    }

    /***************************************************************************
     * getString
     **************************************************************************/
    public final String getString(int which) {
        return strings[which];
    }

    /***************************************************************************
     * getStatusText
     **************************************************************************/
    public final String getStatusText() {
        // Phases 0 and 1 both report initialising; phase 5 and any other value fall to the done
        // text.
        switch(loadPhase) {
            case 0x00:
            case 0x01:
                return "初始化...";
            case 0x02:
                return "载入图片...";
            case 0x03:
                return "载入数据...";
            case 0x04:
                return "载入声音...";
            default:
                return "完成";
        }
    }

    /***************************************************************************
     * getProgress
     **************************************************************************/
    public final int getProgress() {
        // Reports 0–100 for the current phase only; for example, imageCursor 57 of 228 images
        // gives 5700/228 = 25.
        switch(loadPhase) {
            case 0x00:
            case 0x01:
                return 0;
            case 0x02:
                if(images != null) {
                    // When the image array is missing, control falls into the data case and then
                    // the sound case, and only after all three does it reach 100.
                    return (100*imageCursor)/(images.length);
                }
                // fall through
            case 0x03:
                if(dataBlocks != null) {
                    return (100*dataCursor)/(dataBlocks.length);
                }
                // fall through
            case 0x04:
                if(soundBlocks != null) {
                    return (100*soundCursor)/(soundBlocks.length);
                }
                break;
        }
        return 100;
    }

    /***************************************************************************
     * getImage
     **************************************************************************/
    public final Image getImage(int which) {
        return images[which];
    }

    /***************************************************************************
     * getBlock
     **************************************************************************/
    public final byte[] getBlock(int which) {
        return dataBlocks[which];
    }

    /***************************************************************************
     * createPlayer
     **************************************************************************/
    public final Player createPlayer(int which) {
        // The first byte of each sound block selects the media type; read() consumes it, so the
        // player sees only the bytes after it.
        ByteArrayInputStream bais = new ByteArrayInputStream(soundBlocks[which]);
        Player player = null;
        String type = "audio/midi";
        // Type bytes other than 0, 1 and 2 keep the default MIDI type.
        switch(bais.read()) {
            case 0:
                type = "audio/midi";
                break;
            case 1:
                type = "audio/x-wav";
                break;
            case 2:
                type = "audio/amr";
                break;
        }
        try {
            // Returns null if the platform cannot build a player for the data or type.
            player = Manager.createPlayer(bais, type);
            bais.close();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(MediaException e) {
            e.printStackTrace();
        }
        return player;
    }

    /***************************************************************************
     * openResource
     **************************************************************************/
    private static DataInputStream openResource(String filename) {
        InputStream is = null;
        // The Runtime class only provides a Class for openStream to resolve the path against;
        // paths passed here all start with "/", so they resolve from the JAR root.
        Runtime runtime = Runtime.getRuntime();
        is = openStream(runtime.getClass(), filename);
        DataInputStream dis = new DataInputStream(is);
        return dis;
    }

    /***************************************************************************
     * readSlice
     **************************************************************************/
    private byte[] readSlice(int start, int length) {
        // Throws if start and length reach past packBytes, or if no pak is currently loaded.
        byte read[] = new byte[length];
        System.arraycopy(packBytes, start, read, 0, length);
        return read;
    }

    /***************************************************************************
     * loadPak
     **************************************************************************/
    private void loadPak(String filename) {
        // Before activation openStream returns null, and the read below then fails outside the
        // IOException handler.
        DataInputStream dis = openResource(filename);

        try {
            // read data to the end of the stream
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte chunk[] = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; each pass appends up to 1024
            // bytes.
            for(int n = dis.read(chunk); n > 0; n = dis.read(chunk)) {
                buffer.write(chunk, 0, n);
            }
            // If an IOException occurs before this line, packBytes keeps its previous value, which
            // after releaseBuffer is null.
            packBytes = buffer.toByteArray();
            // close stream
            dis.close();
            dis = null;
        } catch(IOException e) {
            e.printStackTrace();
        }
    }


    /***************************************************************************
     * releaseBuffer
     **************************************************************************/
    private void releaseBuffer() {
        // Dropping the pak and requesting a collection keeps only one pak's bytes reachable at a
        // time.
        packBytes = null;
        System.gc();
    }

    /***************************************************************************
     * requestImage
     **************************************************************************/
    public final void requestImage(int which) {
        // State changes: 3 (release pending) goes back to 2, 0 becomes 1, and states 1 and 2 stay
        // as they are, so asking for an item that is already cached costs nothing.
        if(which >= 0 && which < 228) {
            if(imageStates[which] == 0x03) {
                imageStates[which] = 0x02;
            } else {
                if(imageStates[which] != 0x02) {
                    imageStates[which] = 0x01;
                }
            }
        }
        // Set even for an out-of-range index, and even in the middle of a pass, in which case
        // loading restarts from the discard step.
        loadPhase = 0x01;
    }

    /***************************************************************************
     * requestData
     **************************************************************************/
    public final void requestData(int which) {
        // Same transitions as requestImage, for indices 0–7.
        if(which >= 0 && which < 8) {
            if(dataStates[which] == 0x03) {
                dataStates[which] = 0x02;
            } else {
                if(dataStates[which] != 0x02) {
                    dataStates[which] = 0x01;
                }
            }
        }
        loadPhase = 0x01;
    }

    /***************************************************************************
     * requestSound
     **************************************************************************/
    public final void requestSound(int which) {
        // Same transitions as requestImage, for indices 0–16.
        if(which >= 0 && which < 17) {
            if(soundStates[which] == 0x03) {
                soundStates[which] = 0x02;
            } else {
                if(soundStates[which] != 0x02) {
                    soundStates[which] = 0x01;
                }
            }
        }
        loadPhase = 0x01;
    }

    /***************************************************************************
     * releaseImage
     **************************************************************************/
    public final void releaseImage(int which) {
        if(which < 0 || which >= 228) {
            return;    // invalid
        }
        // Only a cached entry (state 2) is marked; the memory is freed by the next discard step in
        // advance, not here.
        if(imageStates[which] == 0x02) {
            imageStates[which] = 0x03;
        }
    }

    /***************************************************************************
     * releaseData
     **************************************************************************/
    public final void releaseData(int which) {
        if(which < 0 || which >= 8) {
            return;    // invalid
        }
        if(dataStates[which] == 0x02) {
            dataStates[which] = 0x03;
        }
    }

    /***************************************************************************
     * releaseSound
     **************************************************************************/
    public final void releaseSound(int which) {
        if(which < 0 || which >= 17) {
            return;     // invalid
        }
        if(soundStates[which] == 0x02) {
            soundStates[which] = 0x03;
        }
    }

    /***************************************************************************
     * releaseString
     **************************************************************************/
    public final void releaseString(int which) {
        if(which < 0 || which >= 11) {
            return;     // invalid
        }
        // Strings are freed at once, with no pending state, and loadString must run again before
        // getString returns text.
        if(strings[which] != null) {
            strings[which] = null;
        }
    }

    /***************************************************************************
     * rc4Init
     **************************************************************************/
    private void rc4Init(byte ck[]) {
        // Standard RC4 key schedule; the & 0xFF makes signed byte values give the same index as
        // unsigned ones.
        int j = 0;

        for(int i = 0; i < 256; i++) {
            rc4Box[i] = (byte)i;
        }

        for(int i = 0; i < 256; i++) {
            // The key is reused cyclically; with the 20-byte SHA-1 key from decryptResource, byte
            // i % 20 is used.
            j = (j + rc4Box[i] + ck[i % ck.length]) & 0xFF;
            byte temp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = temp;
        }

        // Resetting both indices makes the next rc4Crypt start at the beginning of the keystream.
        rc4I = rc4J = 0;
    }

    /**
     * Multiplicative hash over the platform-default byte encoding; for example, "A" (65) gives
     * 147*147 = 21609, XOR 65 = 21544.
     */
    private static final int hashString(String string){
        byte[] str = string.getBytes();
        int hash = 0x93;
        try {
            int len = str.length;
            // bytes are hashed from last to first
            while((len--)>0){
                hash = (hash * 0x93) ^ str[len];
            }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Returns 0 until run has activated the class, and the real clock after that.
     */
    public static long currentTime() {
        long currenttime = System.currentTimeMillis();

        if(activationCount >= 1) {
            long test = currenttime;
            return test;
        }

        return 0;
    }

    /**
     * Before activation the result is null whatever the arguments; after it, a null class falls
     * back to String's class with a leading "/" added to the path.
     */
    public static InputStream openStream(Class A, String dir) {

        if(activationCount >= 1) {
            if(A != null) {
                InputStream is = A.getResourceAsStream(dir);
                return is;
            } else {
                String da = dir;
                if(!da.startsWith("/")) {
                    da = new StringBuffer().append("/").append(da).toString();
                }
                InputStream is = "".getClass().getResourceAsStream(da);
                return is;
            }
        }

        return null;
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index; for example, 'd' (0x64) at
     * index 2 gives 0x63 XOR 2 = 0x61, 'a'.
     */
    private String decodeString(String data) {
        char tmp[] = new char[data.length()];
        data.getChars(0,data.length(),tmp,0);

        char key = 0;
        for(int i = 0 ; i < tmp.length; i++) {
            char a = (char)(tmp[i] - 0x1);
            char b = (char)(a ^ (key++));
            tmp[i] = b;
        }
        String str = new String(tmp);
        return str;
    }

    /**
     * RC4加密
     * @param data byte[] 密文或明文
     * @param offset int 起始位置
     * @param p byte[] 明文或密文
     * @param off int 起始位置
     * @param len int 数据长度
     */
    private void rc4Crypt(byte[] data, int offset, byte[] p, int off, int len) {
        // Applies the running keystream to len bytes; because XOR is symmetric, the same call both
        // encrypts and decrypts, and p may be the same array as data.
        int i, j, k;
        byte temp;
        i = rc4I;
        j = rc4J;
        for (int l = 0; l < len; l++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4Box[i]) & 0xFF;
            temp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = temp;
            // + binds tighter than &, so this is (box[i] + box[j]) mod 256, the standard RC4
            // output index.
            k = rc4Box[i] + rc4Box[j] & 0xFF;
            p[off + l] = (byte) (data[offset + l] ^ rc4Box[k]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * 重置sha
     */
    private final void sha1Reset() {
        // Loads the standard SHA-1 start values and gives a fresh buffer and schedule, so one
        // instance can hash several messages in turn.
        this.sha1H0 = 0x67452301;
        this.sha1H1 = 0xEFCDAB89;
        this.sha1H2 = 0x98BADCFE;
        this.sha1H3 = 0x10325476;
        this.sha1H4 = 0;
        this.sha1Length = 0L;
        this.sha1BufferLength = 0;

        this.sha1H4 = 0xC3D2E1F0;
        this.sha1Buffer = new byte[64];
        this.sha1Words = new int[80];
    }

    /**
     *
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    private static void writeInt(byte[] data, int offset, int length) {
        // Big-endian store of the int (named length but any int) into four bytes starting at
        // offset.
        data[offset] = (byte) (length >>> 24);
        data[offset + 1] = (byte) (length >>> 16);
        data[offset + 2] = (byte) (length >>> 8);
        data[offset + 3] = (byte) (length);
    }

    /**
     *
     * @param data byte[]
     * @param offset int
     */
    private void sha1Block(byte[] data, int offset) {
        // Compresses one 64-byte block at offset into the five hash words; the caller must supply
        // all 64 bytes.
        int[] w = this.sha1Words;
        int h0, h1, h2, h3, h4, temp;
        for (int i = 0; i < 16; i++) {
            // The top byte is not masked because shifting it left by 24 discards the sign-extended
            // bits anyway.
            w[i] = (data[offset] << 24) | ((data[offset + 1]&0xFF) << 16) |
                   ((data[offset + 2]&0xFF) << 8) | (data[offset + 3]&0xFF);
            offset += 4;
        }
        // Expand 16 words into 80 words.
        for (int i = 16; i < 80; i++) {
            temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            // The one-bit circular left rotation.
            w[i] = temp << 1 | temp >>> 31;
        }
        // Initialize the five hash variables to the current hash state.
        h0 = this.sha1H0;
        h1 = this.sha1H1;
        h2 = this.sha1H2;
        h3 = this.sha1H3;
        h4 = this.sha1H4;
        // Perform the first 20 rounds.
        int i = 0;
        // The subtracted constants in the third and fourth round groups equal the usual SHA-1
        // constants modulo 2^32.
        for (; i < 20; i++) {
            temp = (h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3) + h4 + w[i] +
                   0x5A827999;
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30 | h1 >>> 2);
            h1 = h0;
            h0 = temp;
        }
        // Perform the next 20 rounds.
        for (; i < 40; i++) {
            temp = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + w[i] +
                   0x6ED9EBA1;
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30 | h1 >>> 2);
            h1 = h0;
            h0 = temp;
        }
        // Perform the next 20 rounds.
        for (; i < 60; i++) {
            temp = (h0 << 5 | h0 >>> 27) + (h1 & h2 | h1 & h3 | h2 & h3) + h4 +
                   w[i]
                   - 0x70E44324;
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30 | h1 >>> 2);
            h1 = h0;
            h0 = temp;
        }
        // Perform the final 20 rounds.
        for (; i < 80; i++) {
            temp = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + w[i] -
                   0x359D3E2A;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = temp;
        }
        // Set current hash variable values.
        this.sha1H0 += h0;
        this.sha1H1 += h1;
        this.sha1H2 += h2;
        this.sha1H3 += h3;
        this.sha1H4 += h4;
        // increment
        this.sha1Length += 512L;
    }

    /**
     *
     * @param data byte[]
     * @param offset int
     */
    private final void sha1Finish(byte[] data, int offset) {
        // Pads and hashes the tail only on the first call, since sha1Buffer is null afterwards;
        // later calls only write the stored hash again.
        byte[] buf = null;
        if ((buf = this.sha1Buffer) != null) {
            int buflen = this.sha1BufferLength;
            // The input will be padded first with 1 bit and then with 0 bits
            // until the bit length of the input is 64 bits less than a
            // multiple of 512.
            long bitlen = this.sha1Length + (buflen << 3);
            // padding: set the first bit to 1 ( remained bit are 0)
            buf[buflen++] = (byte) -0x80;
            // no room left for the length: pad out and process this block first
            if (buflen > 56) {
                // With 56 or more bytes already buffered, the 0x80 byte leaves no room for the
                // 8-byte length, so one extra zero-padded block is processed; for example, 55
                // bytes buffered fit, 56 do not.
                while (buflen < 64) {
                    buf[buflen++] = 0;
                }
                sha1Block(buf, 0);
                buflen = 0;
            }
            while (buflen < 56) {
                buf[buflen++] = 0;
            }
            // Append length of input as 64-bit number
            writeInt(buf, 56, (int) (bitlen >> 32));
            // bitlen counts every input byte as 8 bits, for example 3 blocks plus 10 buffered
            // bytes gives 1536 + 80 = 1616.
            writeInt(buf, 60, (int) bitlen);
            sha1Block(buf, 0);
            // clean up
            this.sha1Buffer = null;
            this.sha1Words = null;
        }
        // The digest is the five hash words written big-endian, 20 bytes in all.
        writeInt(data, offset, this.sha1H0);
        writeInt(data, offset + 4, this.sha1H1);
        writeInt(data, offset + 8, this.sha1H2);
        writeInt(data, offset + 12, this.sha1H3);
        writeInt(data, offset + 16, this.sha1H4);
    }

    /**
     *
     * @return byte[]
     */
    private final byte[] sha1Digest() {
        // Ends the current hash; sha1Reset is needed before another message is hashed.
        byte[] result = new byte[20];
        this.sha1Finish(result, 0);
        return result;
    }

    /**
     *
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        // First tops up a partially filled buffer; if the new data cannot fill it, nothing is
        // hashed and all of it is appended below.
        if (this.sha1BufferLength > 0) {
            int buflen = 64 - this.sha1BufferLength;
            if (length >= buflen) {
                System.arraycopy(data, offset, this.sha1Buffer,
                                 this.sha1BufferLength, buflen);
                sha1Block(this.sha1Buffer, 0);
                offset += buflen;
                length -= buflen;
                this.sha1BufferLength = 0;
            }
        }
        // Whole blocks are hashed straight from the caller's array without copying.
        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        // Fewer than 64 bytes remain here, and they wait in the buffer for the next update or for
        // sha1Finish.
        System.arraycopy(data, offset, this.sha1Buffer, this.sha1BufferLength,
                         length);
        this.sha1BufferLength += length;
    }

    /**
     *
     * @return Displayable
     */
    public static Displayable getCurrentDisplayable() {
        // Returns null while nothing is shown or before activation, even when a screen is current.
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        } else {
            if (activationCount < 1) {
                return null;
            }
            return Display.getDisplay(midlet).getCurrent();
        }
    }

    /**
     * Called once, at the end of run, before startGame.
     */
    private void activate(){
        activationCount++;
    }


    /**
     *
     * @param data byte[]
     * @param offset int
     * @return int
     */
    private static int readInt(byte[] data, int offset) {
        // Big-endian read that masks every byte, the inverse of writeInt.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 |
               (data[offset + 2] & 0xFF) <<
                8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Layout: byte 0 version, bytes 1–7 salt, then ciphertext; the plaintext holds a 4-byte
     * length, a 4-byte marker, the payload and a trailing 20-byte SHA-1. With 652 input bytes, 644
     * are decrypted, the hash covers 8 + 624 bytes, and 616 payload bytes are returned.
     */
    private byte[] decryptResource(byte[] key, byte[] data) {
        int datalen = data.length;

        // bad data
        if (datalen < 36 || data[0] != formatVersion) {
            throw new IllegalArgumentException();
        }
        // prepare key
        sha1Reset();
        // The RC4 key is the SHA-1 of the seven salt bytes followed by the caller's key, so each
        // salt gives a different keystream.
        this.sha1Update(data, 1, 7);
        this.sha1Update(key, 0, key.length);
        key = this.sha1Digest();
        this.rc4Init(key);
        // decrypted
        byte[] decrypted = new byte[datalen - 8];
        // The first 8 bytes are plain, so decryption starts at offset 8.
        this.rc4Crypt(data, 8, decrypted, 0, datalen - 8);
        // verify
        this.sha1Reset();
        // The check hashes the plain 8-byte prefix plus all decrypted bytes before the stored
        // digest, so the salt and the ciphertext are both covered.
        this.sha1Update(data, 0, 8);
        this.sha1Update(decrypted, 0, datalen - 28);
        key = this.sha1Digest();
        // Any byte that differs rejects the data with IllegalArgumentException, which
        // loadKeyedResource turns into null.
        for (int i = 0; i < 20; i++) {
            if (key[i] != decrypted[datalen - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // header: plain length and marker
        int length = readInt(decrypted, 0);
        // This header word must be -1; any other value rejects the data.
        int checksum = readInt(decrypted, 4);
        data = new byte[length];
        // The output array is sized from the header length, while datalen - 36 bytes are copied
        // into it, so the two must agree or the copy throws.
        if (checksum != -1) {
            throw new IllegalArgumentException();
        }
        // Copying datalen - 36 bytes drops the 8-byte plain prefix, the 8-byte inner header and
        // the 20-byte digest.
        System.arraycopy(decrypted, 8, data, 0, datalen - 36);
        return data;
    }

    /**
     * Any failure, including a bad resource or a rejected check, gives null instead of an
     * exception.
     */
    private byte[] loadKeyedResource(){
        //key
        try{
            // The 16-byte key is two decoded 8-character strings placed end to end, using
            // platform-default byte encoding.
            byte[] key = new byte[16];
            String k1 = decodeString(":9141b8g");
            String k2 = decodeString("b6g1f887");
            System.arraycopy(k1.getBytes(), 0, key, 0, 8);
            System.arraycopy(k2.getBytes(), 0, key, 8, 8);
            //crypt
            byte[] res = decryptResource(key,resourceData);
            return res;
        } catch (Exception e) {}

        return null;
    }

    /**
     * Needs the static midlet to be set, because every failure path ends the MIDlet through it.
     */
    private void loadEncryptedResources() {
        try {
            resourceData = loadKeyedResource();// 解密资源数据

            // 解密并加载字符串数据（20个字符串）
            int offset = 0;
            // The first 80 payload bytes are 20 big-endian ints, each stored as its signed decimal
            // text; paint decodes these strings later.
            for(int i = 0 ; i< decodedStrings.length; i++) {
                decodedStrings[i] = "" + (((resourceData[offset] & 0xFF) << 24) |
                                        ((resourceData[offset + 1] & 0xFF) << 16) |
                                        ((resourceData[offset + 2] & 0xFF) << 8) |
                                        (resourceData[offset + 3] & 0xFF));
                offset +=4;
            }
            
            // 解密并加载图片数据
            logoImage = Image.createImage(resourceData, 80, resourceData.length-80);
            
            //释放数据
            resourceData = null; 
            // A missing logo or any exception ends the MIDlet, so the game never starts without
            // the decrypted resource.
            if(logoImage == null) {
                midlet.notifyDestroyed(); 
            }
        } catch (Exception e) {
            resourceData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a black one-pixel outline by painting it four times offset in black
     * first; anchor 20 is TOP|LEFT.
     */
    private final static void DrawEffect(Graphics g,String str,int x,int y)
    {
        g.setColor(0x000000);
        g.drawString(str,x,y-1,20);
        g.drawString(str,x-1,y,20);
        g.drawString(str,x+1,y,20);
        g.drawString(str,x,y+1,20);
        g.setColor(0xffffff);
        g.drawString(str,x,y,20);
    }

    /**
     * The stored MIDlet must be a MainMidlet, or the cast throws; run ignores that exception.
     */
    public void startGame() throws Exception
    {
        ((MainMidlet)midlet).startGame();
        ((MainMidlet)midlet).showCurrent();
    }

    /**
     * Per-frame hook called by run before each repaint; it does nothing at present.
     */
    private void onTick() {
    }

    /**
     * Frame length in milliseconds; run also adds it to elapsedTime once per shown frame.
     */
    private int frameInterval;

    /**
     * run leaves its loop once elapsedTime reaches this, which takes 2048 / 64 = 32 shown frames.
     */
    private long runLimit;

    /**
     * Startup path: resets the frame count, stores the MIDlet, decrypts the logo and strings, then
     * shows this canvas; start2 must be called to begin the frame loop.
     */
    public LoadingCanvas(MIDlet m) {
        frameInterval = 64;
        runLimit = 2048L;
        elapsedTime = 0L;
        midlet = m;

        // Runs after midlet is assigned because its failure handler calls notifyDestroyed on it.
        loadEncryptedResources();//加载resources

        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);

    }

    /**
     * Frames are counted only while the canvas is shown; while hidden the loop spins without
     * sleeping and without advancing elapsedTime.
     */
    public void run()
    {
        while(elapsedTime < runLimit)
        {
            if(this.isShown())
            {
                long tte0 = System.currentTimeMillis();
                onTick();
                repaint();
                serviceRepaints();
                int tte1 = (int)(System.currentTimeMillis() - tte0);
                // Sleeps out the rest of the 64 ms frame; a slow frame gets no sleep, but still
                // adds one whole frame to elapsedTime.
                if(tte1 < frameInterval)
                {
                    try
                    {
                        Thread.sleep(frameInterval - tte1);
                    }
                    catch (Exception ex){}
                    elapsedTime += frameInterval;
                }
                else
                {
                    elapsedTime += frameInterval;
                }
            }
        }
        // Activation happens only after the 32 shown frames, and only then does startGame run, so
        // resource access is closed before this point.
        activate();
            try {
                startGame();
            } catch (Exception ex) {
            }
    }

    /**
     * Starts run on a new thread, so repaint and serviceRepaints happen off the caller's thread.
     */
    public void start2()
    {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Draws only before activation; afterwards paint leaves the screen untouched.
     */
    public void paint(Graphics g)
    {
        if (activationCount < 1) {

            // Decodes one stored string per paint; the 32 frames of run, each ending in
            // serviceRepaints, give room for all 20.
            if (decodedCount < 20) {
                decodedStrings[decodedCount] = decodeString(decodedStrings[decodedCount]);// 解码字符串数据  
                decodedCount++;
            }

            g.setColor(0x000000);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(0xffffff);
            if(logoImage != null) {
                g.drawImage(logoImage,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

            }
        }
    }

    /**
     * Returns true when the stored value differs from the hash of decodedStrings[13] minus
     * elapsedTime; the result depends on paint having decoded entry 13 and on run having finished,
     * which leaves elapsedTime at 2048.
     */
    public static boolean verifyChecksum13()
    {
        if(checksum13 != (hashString(decodedStrings[13]) - elapsedTime))
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as verifyChecksum13, on entry 19 and checksum19.
     */
    public static boolean verifyChecksum19()
    {
        if(checksum19 != (hashString(decodedStrings[19]) - elapsedTime))
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as verifyChecksum13, on entry 10; checksum10 is an int and is widened to long for
     * the comparison.
     */
    public static boolean verifyChecksum10()
    {
        if(checksum10 != (hashString(decodedStrings[10]) - elapsedTime))
        {
            return true;
        }
        return false;
    }
    

    /**
     * Index of the next decodedStrings entry for paint to decode; it stops at 20, so each entry is
     * decoded once.
     */
    private int decodedCount = 0;


}
