/*
 * Loads localized strings from the packaged "/lng" resource into GameCore.strings, and saves or
 * restores progress in four record stores: AMP_C, AMP_R, AMP_P and AMP_S. saveState packs fields
 * into recordBuffer with big-endian ints from writeInt; saveRecord then deletes the store and
 * writes the buffer as its only record. loadState reads the last record through readRecord and
 * unpacks it with readInt in the same field order, so each save branch and its load branch must
 * change together. A failed read deletes the store and leaves the game's current values in place.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {

    /**
     * While true, GameCore.renderGame draws nothing.
     */
    public static boolean suspendDrawing = false;

    /**
     * Built by saveState, written out by saveRecord, then set back to null.
     */
    public static byte[] recordBuffer;

    private static RecordStore openStore = null;

    /**
     * -1 means no set has been loaded yet.
     */
    public static byte loadedSet = -1;

    public static int loadedLanguage = 0;

    /**
     * Start slot of each set; together with stringCounts, the sets fill slots 0 to 39, 40 to 130,
     * 131 to 320 and 321 to 389.
     */
    public static final int[] stringOffsets = {
        0, 
        40, 
        131, 
        321 
    };

    public static final int[] stringCounts = {           // String set counts.
        40, 
        91, 
        190, 
        69
    };

    /**
     * 40 + 91 + 190 + 69 = 390, the size of GameCore.strings.
     */
    public static final int totalStrings = SaveData.stringCounts[0] + SaveData.stringCounts[1] + SaveData.stringCounts[2] + SaveData.stringCounts[3];

    /**
     * Big-endian: the bytes 00 00 01 02 give 258. A top byte of 0x80 or more yields a negative
     * int, matching what writeInt stored.
     */
    private static int readInt( byte[] data, int offset ) {
        int value = ( data[offset++] & 0xFF ) << 24;
        value += ( data[offset++] & 0xFF ) << 16;
        value += ( data[offset++] & 0xFF ) << 8;
        value += data[offset] & 0xFF;

        return value;
    }

    /**
     * Returns 4, the number of bytes written, so callers add it to their index.
     */
    private static int writeInt( int value, byte[] data, int offset ) {
        data[offset++] = (byte) ( value >> 24 & 0xFF );
        data[offset++] = (byte) ( value >> 16 & 0xFF );
        data[offset++] = (byte) ( value >> 8 & 0xFF );
        data[offset] = (byte) ( value & 0xFF );

        return 4;
    }

    /**
     * Opening with create true means a missing store is first created and then deleted. Returns
     * true on success and on any RecordStoreException, and false only for other exceptions, which
     * makes saveRecord skip the save.
     */
    private static boolean deleteStore( String storeName ) {
        openStore = null;

        try {
            openStore = RecordStore.openRecordStore( storeName, true );

            if( openStore != null ) {
                openStore.closeRecordStore();
                RecordStore.deleteRecordStore( storeName );
                openStore = null;
            }

            return true;
        }
        catch( RecordStoreException e ) {
            return true;
        }
        catch( Exception e ) {
        }

        return false;
    }

    /**
     * Does nothing when the same set and language are already loaded. Set 0 fills slots 0 to 39 once
     * and keeps them. Sets 1 and 2 clear from slot 40, then load set 1 together with set 2 or 3.
     * Any other index loads nothing but is still recorded.
     */
    public static void loadStringSet( byte setIndex ) {

        // Don't re-load.
        if( ( setIndex == SaveData.loadedSet ) && ( GameScreen.language == SaveData.loadedLanguage ) ) {
            return;
        }

        switch( setIndex ) {
            case 0: {

                // After set 0, loadedLanguage is 9999, so the early return matches set 0 only when
                // language is 9999; this check on slot 0 is what prevents a second read.
                if( GameCore.strings[0] == null ) {
                    // For set 0 the language does not change the position read, but 9999 is still
                    // recorded as loadedLanguage.
                    loadStrings( 9999, 0, new short[][] {
                            {
                                0, (short) stringCounts[0]
                            }
                        } );
                }

                break;
            }

            // After clearing, this case fills slots 40 to 320 and leaves 321 to 389 empty. Slot 34
            // lies in set 0's range and is overwritten here with the version string.
            case 1: {
                clearStrings();

                // Load the menu and race strings.
                loadStrings( GameScreen.language, 1, new short[][] {
                        {
                            0, (short) stringCounts[1]
                        }
                    } );

                // Load the menu screen strings.
                loadStrings( GameScreen.language, 2, new short[][] {
                        {
                            0, (short) stringCounts[2]
                        }
                    } );

                // App version string.
                GameCore.strings[34] = "v" + Amped.midlet.getAppProperty( "MIDlet-Version" );
                break;
            }

            case 2: {
                // This case fills slots 40 to 130 and 321 to 389, leaving 131 to 320 as
                // clearStrings left them.
                clearStrings();

                // Load the menu and race strings.
                loadStrings( GameScreen.language, 1, new short[][] {
                        {
                            0, (short) stringCounts[1]
                        }
                    } );

                // Load the race strings.
                loadStrings( GameScreen.language, 3, new short[][] {
                        {
                            0, (short) stringCounts[3]
                        }
                    } );

                break;
            }
 
            default: { break; }
        }

        // Recorded even when loading failed, so a later call with the same set and language does
        // nothing.
        SaveData.loadedSet = setIndex;
    }

    /**
     * Skipped when the last recorded set is 0.
     */
    private static void clearStrings() {

        if( SaveData.loadedSet == 0 ) {
            return;
        }

        // Start after set 0, the language names and key labels.
        for( int i = stringOffsets[1]; i < GameCore.strings.length; ++i ) {
            GameCore.strings[i] = null;
        }
    }

    /**
     * After its header entry, a block holds a short string count, a short buffer length, the
     * string lengths, and then one byte per char. A string whose index i falls in a range [start,
     * end) is stored at i + stringOffsets[set]. Read errors are swallowed; strings already stored
     * are kept and the language is still recorded.
     */
    private static void loadStrings( int language, int set, short[][] ranges ) {
        // Index of the block in the header table of 4-byte offsets. Set 0 is entry 0, otherwise
        // the index is language * 3 + set, so language 2, set 3 gives 9.
        final int blockIndex = set == 0 ? 0 : ( language * ( stringCounts.length - 1 ) ) + set;

        DataInputStream dis = null;

        try {
            // blockIndex * 4 bytes are skipped and one 4-byte offset is read, so the second skip is
            // that absolute offset minus blockIndex * 4 + 4. Entry 9 at offset X skips X - 40.
            dis = new DataInputStream( Amped.game.getClass().getResourceAsStream( GameCore.resourcePaths[0] ) );
            // Skip to this block's entry in the offset table
            dis.skip( blockIndex * 4 );

            // Skip the input stream to the start of this block
            dis.skip( dis.readInt() - ( blockIndex * 4 ) - 4 );

            // The char buffer is reused for every string, so the second short must be at least the
            // longest string length.
            int[] stringSizes = new int[ dis.readShort() ];
            char[] stringBuffer = new char[ dis.readShort() ];

            for( int i = 0; i < stringSizes.length; ++i ) {
                stringSizes[i] = dis.readByte();

                // A length with bit 7 set takes the next byte as its upper bits: the bytes 0x85
                // 0x02 give 5 | 2 << 7 = 261.
                if( ( stringSizes[i] & 128 ) != 0 ) {
                    stringSizes[i] = stringSizes[i] & 127 | dis.readByte() << 7;
                }
            }

            // Read the current string data into the buffer
            for( int i = 0; i < stringSizes.length; ++i ) {
                // Read the string data into the buffer
                for( int j = 0; j < stringSizes[i]; ++j ) {
                    // Make the char positive
                    int autoChar = dis.readByte();

                    // Maps the signed byte back into 0 to 255, so -23 becomes char 233.
                    if( autoChar < 0 ) {
                        autoChar = 256 + autoChar;
                    }

                    // Cast the byte as a char and set it at the correct offset
                    stringBuffer[j] = (char) autoChar;
                }

                // Only store the string if its index is in one of the ranges
                for( int j = 0; j < ranges.length; ++j ) {
                    if( i >= ranges[j][0] && i < ranges[j][1] ) {
                        GameCore.strings[i + stringOffsets[set]] = new String( stringBuffer, 0, stringSizes[i] );
                    }
                }
            }
        }
        catch( Exception e ) {
        }
        finally {
            try {
                // Closes the stream even after a read error.
                dis.close();
            }
            catch( Exception e ) {
            }
        }

        SaveData.loadedLanguage = language;
        System.gc();
    }

    /**
     * Opens without creating, so a missing store ends in the first catch. Record ids are read from
     * 1 up to the record count, and only the last one read is returned. Any failure, or a store
     * with no records, deletes the store and returns null.
     */
    private static byte[] readRecord( String storeName ) {
        byte[] buffer = null;
        openStore = null;

        try {
            openStore = RecordStore.openRecordStore( storeName, false );
        }
        catch( Exception e ) {
            deleteStore( storeName );

            return null;
        }

        try {
            int records;

            if( ( records = openStore.getNumRecords() ) == 0 ) {
                deleteStore( storeName );

                return null;
            }
            else {
                for( int i = 0; i < records; i++ ) {
                    buffer = openStore.getRecord( i + 1 );
                }

                openStore.closeRecordStore();
            }
        }
        catch( Exception e ) {
            deleteStore( storeName );

            return null;
        }

        return buffer;
    }

    /**
     * Deleting first leaves the new record as the store's only one. The save is dropped without
     * error when byteSize exceeds the available space or an RMS call fails.
     */
    private static void saveRecord( String storeName, int byteSize ) {

        if( deleteStore( storeName ) ) {
            openStore = null;

            try {
                openStore = RecordStore.openRecordStore( storeName, true );

                if( byteSize > openStore.getSizeAvailable() ) {
                    openStore.closeRecordStore();
                    return;
                }
            }
            catch( Exception e ) {
                deleteStore( storeName );

                return;
            }

            try {
                openStore.addRecord( recordBuffer, 0, byteSize );
                openStore.closeRecordStore();
            }
            catch( Exception e ) {
                deleteStore( storeName );
                return;
            }
        }
    }

    /**
     * Index 0 reads AMP_C, 3 reads AMP_R, 1 reads AMP_P, and any other index reads AMP_S, which
     * saveState writes under index 2. Returns false when no record could be read, leaving the
     * fields unchanged.
     */
    public static boolean loadState( int setIndex ) {
        byte[] buffer = null;
        int bufferIndex = 0;

        if ( setIndex == 0 ) {
            buffer = SaveData.readRecord( "AMP_C" );

            if ( buffer != null ) {
                RaceScene.unlockedMountain = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                RaceScene.unlockedTricks = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                GameScreen.skater = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;

                // Each i takes two ints, then one mission byte and one int for each entry of
                // bestScores[i], so it uses 8 + 5 * bestScores[i].length bytes.
                for ( int i = 0; i < 6; i++ ) {
                    RaceScene.bestDistances[i] = SaveData.readInt( buffer, bufferIndex );
                    bufferIndex += 4;
                    // i from 0 to 5 walks challengeBests row by row: [0][0], [0][1], [1][0] and on up
                    // to [2][1].
                    RaceScene.challengeBests[i / 2][i % 2] = SaveData.readInt( buffer, bufferIndex );
                    bufferIndex += 4;

                    for ( int j = 0; j < RaceScene.bestScores[i].length; j++ ) {
                        RaceScene.completedMissions[i][j] = buffer[bufferIndex++] != 0;
                        RaceScene.bestScores[i][j] = SaveData.readInt( buffer, bufferIndex );
                        bufferIndex += 4;
                    }
                }

                for ( int i = 0; i < RaceScene.unlockedFlags.length; i++ ) {
                    RaceScene.unlockedFlags[i] = buffer[bufferIndex++];
                }

                return true;
            }

            return false;
        }

        if ( setIndex == 3 ) {
            buffer = SaveData.readRecord( "AMP_R" );

            if ( buffer != null ) {

                for ( int i = 0; i < RaceScene.extraFlags.length; i++ ) {
                    RaceScene.extraFlags[i] = buffer[bufferIndex++];
                }

                return true;
            }

            return false;
        }

        if ( setIndex == 1 ) {
            buffer = SaveData.readRecord( "AMP_P" );

            if ( buffer != null ) {
                GameScreen.playTimeTicks = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                GameScreen.costume = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                GameScreen.skater = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                GameScreen.longestCombo = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;
                GameScreen.bestComboScore = SaveData.readInt( buffer, bufferIndex );
                bufferIndex += 4;

                for ( int i = 0; i < 3; i++ ) {
                    GameScreen.achievements[i] = buffer[bufferIndex++] != 0;
                }

                for ( int i = 0; i < 4; i++ ) {
                    RaceScene.upgradeLevels[i] = SaveData.readInt( buffer, bufferIndex );
                    bufferIndex += 4;
                }

                // One length byte, then that many name bytes. hasProfile is set after every
                // successful load.
                byte nameLength = buffer[bufferIndex++];
                // The bytes are decoded with the platform's default encoding.
                GameScreen.playerName = new String( buffer, bufferIndex, nameLength );
                GameScreen.hasProfile = true;

                return true;
            }

            return false;
        }

        buffer = SaveData.readRecord( "AMP_S" );

        if ( buffer != null ) {
            // Layout: byte 0 is 1 when vibration is allowed, and bytes 1 to 4 hold the language.
            Controls.vibrateAllowed = buffer[0] == 1;
            GameScreen.language = SaveData.readInt( buffer, 1 );

            return true;
        }

        return false;
    }

    /**
     * Index 2 writes AMP_S, and an index outside 0 to 3 writes nothing. Each branch allocates
     * recordBuffer at a fixed size, so the packed fields must fit or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static void saveState( int setIndex ) {
        int bufferIndex = 0;

        if ( setIndex == 0 ) {
            // The AMP_C layout must fit in 255 bytes: 12 bytes of leading ints, the six score
            // groups, then one byte per unlockedFlags entry.
            SaveData.recordBuffer = new byte[255];
            bufferIndex += SaveData.writeInt( RaceScene.unlockedMountain, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( RaceScene.unlockedTricks, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( GameScreen.skater, SaveData.recordBuffer, bufferIndex );

            for ( int i = 0; i < 6; i++ ) {
                bufferIndex += SaveData.writeInt( RaceScene.bestDistances[i], SaveData.recordBuffer, bufferIndex );
                bufferIndex += SaveData.writeInt( RaceScene.challengeBests[i / 2][i % 2], SaveData.recordBuffer, bufferIndex );

                for ( int j = 0; j < RaceScene.bestScores[i].length; j++ ) {
                    SaveData.recordBuffer[bufferIndex++] = (byte) ( RaceScene.completedMissions[i][j] ? 1 : 0 );
                    bufferIndex += SaveData.writeInt( RaceScene.bestScores[i][j], SaveData.recordBuffer, bufferIndex );
                }
            }

            for ( int i = 0; i < RaceScene.unlockedFlags.length; i++ ) {
                SaveData.recordBuffer[bufferIndex++] = RaceScene.unlockedFlags[i];
            }

            SaveData.saveRecord( "AMP_C", bufferIndex );
        }
        else if ( setIndex == 3 ) {
            // The fixed size of 8 bytes allows at most 8 extraFlags entries.
            SaveData.recordBuffer = new byte[8];

            for ( int i = 0; i < RaceScene.extraFlags.length; i++ ) {
                SaveData.recordBuffer[bufferIndex++] = RaceScene.extraFlags[i];
            }

            SaveData.saveRecord( "AMP_R", bufferIndex );
        }
        else if ( setIndex == 1 ) {
            SaveData.recordBuffer = new byte[64];
            bufferIndex += SaveData.writeInt( GameScreen.playTimeTicks, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( GameScreen.costume, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( GameScreen.skater, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( GameScreen.longestCombo, SaveData.recordBuffer, bufferIndex );
            bufferIndex += SaveData.writeInt( GameScreen.bestComboScore, SaveData.recordBuffer, bufferIndex );

            for ( int i = 0; i < 3; i++ ) {
                SaveData.recordBuffer[bufferIndex++] = (byte) ( GameScreen.achievements[i] ? 1 : 0 );
            }

            for ( int i = 0; i < 4; i++ ) {
                bufferIndex += SaveData.writeInt( RaceScene.upgradeLevels[i], SaveData.recordBuffer, bufferIndex );
            }

            // Each char is cut to its low byte on the way in.
            SaveData.recordBuffer[bufferIndex++] = (byte) GameScreen.playerName.length();

            for ( int i = 0; i < GameScreen.playerName.length(); i++ ) {
                SaveData.recordBuffer[bufferIndex++] = (byte) GameScreen.playerName.charAt( i );
            }

            // The name starts at byte 40, after 20 bytes of ints, 3 achievement bytes, 16 bytes of
            // upgrade levels and the length byte at 39. The size is therefore 40 + length + 9 -
            // length, always 49; the name "ACE" gives 43 + 6 = 49, and bytes past 49 are not
            // saved.
            SaveData.saveRecord( "AMP_P", bufferIndex + ( 9 - GameScreen.playerName.length() ) );
            GameScreen.hasProfile = true;
        }
        else if ( setIndex == 2 ) {
            SaveData.recordBuffer = new byte[8];
            SaveData.recordBuffer[0] = (byte) ( Controls.vibrateAllowed ? 1 : 0 );
            bufferIndex += 1; // past the vibration byte
            bufferIndex += SaveData.writeInt( GameScreen.language, SaveData.recordBuffer, bufferIndex );
            // Saves 5 bytes: the vibration byte and the language int.
            SaveData.saveRecord( "AMP_S", bufferIndex );
        }

        SaveData.recordBuffer = null;
    }

}
