/*
 * Converts five-character codesets (a type letter followed by four digits) to and from a packed
 * integer and a three-byte form, and picks per-type key-code tables from that letter. Lookups by
 * name, index and prefix all share the static deviceTypes list of DeviceProfile entries.
 * initDeviceTypes or setDeviceTypeNames must fill that list first; until then those lookups return
 * their defaults: an empty string, -1, false or "Unknown Device Type". setDeviceTypeNames records
 * each profile's position in the caller's name list, and the index-based lookups then search by
 * that position. Every list search walks in insertion order and stops at the first match, so the
 * order of profiles decides ties.
 */
package com.elvora.control.core;

import com.elvora.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class CodesetNames {
    /**
     * A String rather than a char like the other type letters, because getDeviceTypeMode returns
     * it whole as the projector's mode.
     */
    public static final String projectorTypeChar = "P";
    public static final int deviceTypeCount = 5;

    /**
     * Type letters are the first character of a codeset. They are compile-time char constants
     * because the switch statements below use them as case labels.
     */
    public static final char tvTypeChar = 'T';
    public static final char stbTypeChar = 'C';
    public static final char stbAltTypeChar = 'N';
    public static final char setTopTypeChar = 'S';
    public static final char miscTypeChar = 'V';
    public static final char dvdTypeChar = 'Y';
    public static final char audioTypeChar = 'M';
    public static final char audioAccessoryTypeChar = 'R';
    public static final char ampTypeChar = 'A';
    public static final char cdTypeChar = 'D';
    public static final char homeControlTypeChar = 'H';
    public static final char airconTypeChar = 'Z';

    public static final String tvTypeName = "TV";
    public static final String cableTypeName = "Cable, IPTV";
    public static final String stbTypeName = "STB";
    public static final String audioTypeName = "Audio";
    public static final String projectorTypeName = "Projector";
    public static final String airconTypeName = "Aircon";
    public static final String vcrTypeName = "VCR";
    public static final String satelliteTypeName = "Satellite/DSS";
    public static final String dvdTypeName = "DVD";
    public static final String dvdHighTypeName = "DVD HIGH";
    public static final String videoAccessoryName = "Video Accessory";
    public static final String receiverTypeName = "Receiver, Misc Audio";
    public static final String amplifierTypeName = "Amplifier";
    public static final String cdTypeName = "CD";
    public static final String homeControlTypeName = "Home Control";
    public static final String customTypeName = "Custom";
    public static final String customDeviceName = "Custom Device";

    public static final String defaultCodeset = "O0000";

    public static final int indexMask = 0x01ff;
    public static final int codeMask = 0x1fff;

    public static final int byteRange = 256;
    public static final int defaultBufferSize = 4096;

    public static final Short ZERO_SHORT = 0;
    public static final Short ONE_SHORT = 1;

    /**
     * The tables below are returned by reference from the key-code getters, so a caller that
     * writes into a returned array changes it for every later caller.
     */
    public static final byte[] defaultIrCodes = {1, 8, 0x16, 0x21};

    public static final byte[] stbIrCodes = {1, 4, 9, 0x21};

    public static final byte[] ampIrCodes = {1, 6, 8, 24};

    public static final byte[] audioIrCodes = {1, 8, 0x16, 24};

    public static final byte[] dvdIrCodes = {1, 0x21, 24, 28};

    public static final byte[] homeControlIrCodes = {1};

    public static final byte[] dvrIrCodes = {1, 0x16, 0x21, 37};

    public static final byte[] tvIrCodes = {6, 4, 0x15, 0x24, 24, 0x19, 0x1b, 0x1c, 0x4d, 0x4e, 0x4f, 0x50};

    public static final byte[] stbExtendedIrCodes = {5, 0x1a, 0x79, 0x1b, 0x1c, 24, 0x19, 0x33, 0x4d, 0x4e, 0x4f, 0x50};

    public static final byte[] audioExtendedIrCodes = {6, 0x19, 0x1b, 0x1c, 0x5f, 30, 31, 7};

    public static final byte[] dvdBaseIrCodes = {0x19, 0x1b, 30, 31, 0x25, 0x4d, 0x4e, 0x4f, 0x50};

    public static final byte[] dvdHighIrCodes = {0x19, 0x1b, 30, 31, 0x25, 0x4d, 0x4e, 0x4f, 0x50};

    public static final byte[] satelliteIrCodes = {2, 3, 0x32, 0x33};

    /**
     * Java bytes are signed, so entries above 127 must be written as negative literals.
     */
    public static final byte[] airconIrCodes = {-110, -104, -111, -112, 42};

    public static final byte[] airconCodes = {4, 1};

    /**
     * Raw list of DeviceProfile objects shared by every lookup below. It stays empty until
     * initDeviceTypes runs, and each rebuild replaces all of its entries.
     */
    public static ArrayList deviceTypes = new ArrayList();
    public static String[] typeNamesA = null;
    public static String[] typeNamesB = null;
    public static String[] typeNamesC = null;
    public static String[] typeNamesD = null;

    public static final byte[] tvKeyCodes = {
            1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 21, 22, 24, 25, 26,
            27, 28, 33, 36, 38, 39, 40, 41, 42,
            0x33, 0x4d, 0x4e, 0x4f, 0x50, 0x79
    };
    public static final byte[] stbKeyCodes = {
            1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 21, 22, 24, 25, 26,
            27, 28, 33, 36, 37, 38, 39, 40, 41, 42,
            0x33, 0x4d, 0x4e, 0x4f, 0x50, 0x79
    };
    public static final byte[] audioKeyCodes = {
            1, 6, 7, 8, 22, 24, 25, 27, 28, 30, 31, 95
    };
    public static final byte[] dvdKeyCodes = {
            1, 24, 25, 27, 28, 30, 31, 33,
            37, 38, 39, 40, 41, 42, 0x4d, 0x4e, 0x4f, 0x50
    };

    public static final byte[] tvAltKeyCodes = {1, 22, 33, 37, 38,
            -112, -111, -110, -107, -101, -100,
            39, 40, 41, 42, 92
    };
    public static final byte[] homeControlKeyCodes = {
            1, 2, 3, 4, 5, 30, 31, 44, 45, 50,
            51, 54, 0x4d, 0x4e, 0x4f, 94
    };

    public static final byte[] basicKeyCodes = {1, 2, 3, 4};

    /**
     * Lowest learn code a learned function may use; lower values (0) mean no free code is left.
     */
    public static final int minLearnCode = LearnCodeConstants.FIRST_AVAILABLE_LEARN_CODE;


    /**
     * Same contract as convertCodesetToInteger, including -1 for null or wrong-length input.
     */
    public static int parseCodeset(String codeset) {
        return convertCodesetToInteger(codeset);
    }

    // Packs a five-character codeset (type letter + 4 digits) as type code in bits 16-23 and the number in the low 16 bits.
    public static int convertCodesetToInteger(String codeset) {
        // -1 cannot come from a parsed codeset, because bits 24-31 of an encoded value are always
        // zero.
        int value = -1;
        if (codeset != null && codeset.length() == 5) {
            char letterCode = codeset.charAt(0);
            // A non-numeric tail throws NumberFormatException here; unlike convertCodesetToBytes,
            // this method does not catch it.
            Short shortCode = Short.parseShort(codeset.substring(1));
            int iCode = shortCode & 0xffff;
            // An unknown letter gives -1, which the mask turns into 15; for example, "Z0001"
            // encodes as 0xf0001.
            int tCode = getTypeCode(letterCode) & 0xf;
            // Example: "Y0042" gives type 6 and number 42 (0x2a), so the value is 0x6002a.
            value = ((tCode << 16) & 0xff0000) | iCode;
            Logger.getInstance().debug("convertCodesetToInteger: " + codeset + " - " + Integer.toHexString(value));
        }
        return value;
    }

    // Encodes a codeset as [type code, number high byte, number low byte]; null if it cannot be parsed.
    public static byte[] convertCodesetToBytes(String codeset) {
        byte[] encode = null;
        if (codeset != null && codeset.length() == 5) {
            // A parse failure is caught, so the method returns null instead of throwing, and the
            // half-filled array is dropped.
            try {
                encode = new byte[3];
                char letterCode = codeset.charAt(0);
                Short shortCode = Short.parseShort(codeset.substring(1));
                // Unlike the integer form, the type byte is not masked here, so an unknown letter
                // stays -1 (0xff).
                encode[0] = getTypeCode(letterCode);
                // Big-endian split of the number: "Y0042" becomes [6, 0x00, 0x2a].
                encode[1] = (byte) ((shortCode & 0xff00) >> 8);
                encode[2] = (byte) (shortCode & 0xff);
                Logger.getInstance().debug("convertCodesetToBytes: "
                        + Integer.toHexString(encode[0]) + " "
                        + Integer.toHexString(shortCode));
            } catch (Exception e) {
                encode = null;
                Logger.getInstance().error(e.toString());
            }
        }
        return encode;
    }

    public static String findModeByName(String name) {
        String[] codesets = null;
        String mode = "";
        StringBuilder sb = new StringBuilder();
        Iterator iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            // The match ignores case. The name must be non-null while the list has profiles,
            // because compareToIgnoreCase would throw on null.
            if (profile.name.compareToIgnoreCase(name) == 0) {
                codesets = profile.codesets;
                // count tracks how many entries remain, so commas go only between entries; the STB
                // profile yields "C,N,S".
                int count = codesets.length;
                String[] prefixes = codesets;
                int length = prefixes.length;
                for (int i = 0; i < length; i++) {
                    String codeset = prefixes[i];
                    sb.append(codeset);
                    count--;
                    if (count > 0) {
                        sb.append(",");
                    }
                }
                mode = sb.toString();
                break;
            }
        }
        Logger.getInstance().debug("findModeByDeviceName : " + mode);
        return mode;
    }

    public static byte[] getKeyCodesForType(String name, boolean altTv) {
        byte[] keyCodes = null;
        if (name != null && name.length() > 0) {
            // Only the first character counts, so "t", "TV" and "T0123" all select the TV tables.
            // An empty name, or a letter with no case such as 'V' or 'P', returns null.
            char type = Character.toUpperCase(name.charAt(0));
            switch (type) {
                case stbTypeChar:
                case stbAltTypeChar:
                case setTopTypeChar:
                    keyCodes = stbKeyCodes;
                    break;
                case tvTypeChar:
                    if (altTv) {
                        keyCodes = tvAltKeyCodes;
                    } else {
                        keyCodes = tvKeyCodes;
                    }
                    break;
                case homeControlTypeChar:
                    keyCodes = homeControlKeyCodes;
                    break;
                case ampTypeChar:
                case audioAccessoryTypeChar:
                case audioTypeChar:
                case cdTypeChar:
                    keyCodes = audioKeyCodes;
                    break;
                // Aircon is the only case here that returns an IR-code table instead of a
                // *KeyCodes table.
                case airconTypeChar:
                    keyCodes = airconIrCodes;
                    break;
                case dvdTypeChar:
                    keyCodes = dvdKeyCodes;
                    break;
            }
        }
        return keyCodes;
    }

    // Maps a codeset type letter to its numeric type code; -1 if the letter is not known.
    public static byte getTypeCode(char charCode) {
        byte code = -1;
        // The letter is uppercased first, so lowercase letters map the same way. Letters with no
        // case, such as 'Z', 'P' or 'O', keep -1.
        char type = Character.toUpperCase(charCode);
        switch (type) {
            case tvTypeChar:
                code = 0;
                break;
            case stbTypeChar:
                code = 1;
                break;
            case stbAltTypeChar:
                code = 2;
                break;
            case setTopTypeChar:
                code = 3;
                break;
            case miscTypeChar:
                code = 4;
                break;
            case ampTypeChar:
                code = 8;
                break;
            case cdTypeChar:
                code = 9;
                break;
            case dvdTypeChar:
                code = 6;
                break;
            case homeControlTypeChar:
                code = 10;
                break;
            // 'M' and 'R' share code 7, so formatCodeset cannot tell them apart and always
            // rebuilds 'R'.
            case audioTypeChar:
            case audioAccessoryTypeChar:
                code = 7;
                break;
        }
        return code;
    }

    public static String getDeviceTypeMode(int index) {
        String mode = "";
        Iterator iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            if (profile.index == index) {
                // Projector is checked before the codesets are joined. It shares the "T" prefix
                // with TV, and this check is what gives it a distinct mode.
                if (profile.type == DeviceKind.Projector) {
                    mode = projectorTypeChar;
                } else {
                    String[] codesets = profile.codesets;
                    String codeset = "";
                    String[] prefixes = codesets;
                    int length = prefixes.length;
                    for (int i = 0; i < length; i++) {
                        // The prefixes are joined with no separator, unlike getDeviceTypeCodes, so
                        // the STB profile yields "CNS".
                        codeset = codeset + prefixes[i];
                    }
                    mode = codeset;
                }
                break;
            }
        }
        return mode;
    }

    // Inverse of convertCodesetToInteger: rebuilds the type letter and the zero-padded number.
    public static String formatCodeset(Integer code) {
        char typeChar = 0;
        // Reads bits 16-23. Type 5, or 15 from an unknown letter, matches no case and leaves
        // typeChar as the NUL character.
        byte type = (byte) ((code.intValue() & 0xff0000) >> 16);
        // The cast to short is lossless for numbers parsed from four digits, which are at most
        // 9999.
        Short value = (short) (code.intValue() & 65535);
        switch (type) {
            case 0:
                typeChar = tvTypeChar;
                break;
            case 1:
                typeChar = stbTypeChar;
                break;
            case 2:
                typeChar = stbAltTypeChar;
                break;
            case 3:
                typeChar = setTopTypeChar;
                break;
            case 4:
                typeChar = miscTypeChar;
                break;
            case 6:
                typeChar = dvdTypeChar;
                break;
            case 7:
                typeChar = audioAccessoryTypeChar;
                break;
            case 8:
                typeChar = ampTypeChar;
                break;
            case 9:
                typeChar = cdTypeChar;
                break;
            case 10:
                typeChar = homeControlTypeChar;
                break;
        }
        // %04d restores leading zeros, so 0x6002a gives "Y0042".
        return String.valueOf(typeChar) + String.format("%04d", value);
    }

    public static String getDeviceTypeByCodeset(String codeset) {
        String type = "Unknown Device Type";
        Iterator iterator = deviceTypes.iterator();
profiles:
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            String[] prefixes = profile.codesets;
            int length = prefixes.length;
            int i = 0;
            do {
                // Once a profile's prefixes are exhausted, control moves on to the next profile; a
                // profile with an empty codesets array is skipped at once.
                if (i >= length) {
                    continue profiles;
                }
                String prefix = prefixes[i];
                // This is a prefix match, so a full codeset such as "C1234" matches "C". TV comes
                // before Projector and both use "T", so "T" codesets report "TV".
                if (codeset.startsWith(prefix)) {
                    type = profile.name;
                    break profiles;
                }
                i++;
            } while (true);
        }
        return type;
    }

    public static byte[] toThreeBytes(int value) {
        // Keeps only the low 24 bits, big-endian. For known types, 0x6002a gives [6, 0, 0x2a], the
        // same bytes as convertCodesetToBytes("Y0042").
        return new byte[]{(byte) ((value & 0xff0000) >> 16),
                (byte) ((value & 0xff00) >> 8), (byte) (value & 0xff)};
    }

    public static byte[] getDefaultKeyCodes(String codeset) {
        // Unlike getKeyCodesForType, a null or empty codeset, or an unmatched letter such as 'P',
        // falls back to defaultIrCodes here instead of null.
        byte[] keyCodes = defaultIrCodes;
        if (codeset != null && codeset.length() > 0) {
            char type = Character.toUpperCase(codeset.charAt(0));
            switch (type) {
                case tvTypeChar:
                    keyCodes = defaultIrCodes;
                    break;
                case stbTypeChar:
                case stbAltTypeChar:
                case setTopTypeChar:
                    keyCodes = stbIrCodes;
                    break;
                case ampTypeChar:
                case audioTypeChar:
                case audioAccessoryTypeChar:
                case cdTypeChar:
                    keyCodes = audioIrCodes;
                    break;
                case miscTypeChar:
                case dvdTypeChar:
                    keyCodes = dvdIrCodes;
                    break;
                case homeControlTypeChar:
                    keyCodes = homeControlIrCodes;
                    break;
                case airconTypeChar:
                    keyCodes = airconCodes;
                    break;
            }
        }
        return keyCodes;
    }

    public static byte[] getDeviceKeyCodes(String codeset) {
        byte[] keyCodes = null;
        if (codeset != null && codeset.length() > 0) {
            char type = Character.toUpperCase(codeset.charAt(0));
            switch (type) {
                case tvTypeChar:
                    keyCodes = tvIrCodes;
                    break;
                case stbTypeChar:
                case stbAltTypeChar:
                case setTopTypeChar:
                    keyCodes = stbExtendedIrCodes;
                    break;
                case ampTypeChar:
                case audioTypeChar:
                case audioAccessoryTypeChar:
                case cdTypeChar:
                    keyCodes = audioExtendedIrCodes;
                    break;
                case dvdTypeChar:
                    // Platform id 7 selects dvdHighIrCodes and any other id selects
                    // dvdBaseIrCodes; as listed, the two arrays hold the same values.
                    keyCodes = (PlatformInfo.getPlatformId() == 7 ? dvdHighIrCodes : dvdBaseIrCodes);
                    break;
                case homeControlTypeChar:
                    keyCodes = satelliteIrCodes;
                    break;
                default:
                    break;
            }
        }
        return keyCodes;
    }

    public static int getDeviceTypeIndex(String codeset) {
        int typeIndex = -1;
        Iterator iterator = deviceTypes.iterator();
profiles:
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            String[] prefixes = profile.codesets;
            int length = prefixes.length;
            int i = 0;
            do {
                if (i >= length) {
                    continue profiles;
                }
                String prefix = prefixes[i];
                // This is an exact comparison, so only a bare prefix like "C" matches and "C1234"
                // returns -1. The codeset must be non-null while the list has profiles.
                if (codeset.compareTo(prefix) == 0) {
                    typeIndex = profile.index;
                    break profiles;
                }
                i++;
            } while (true);
        }
        return typeIndex;
    }

    public static String getDeviceTypeCodes(int index) {
        String names = "";
        Iterator iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            if (profile.index == index) {
                // Same comma-joining as findModeByName, but it searches by index; an index that no
                // profile holds returns an empty string.
                int count = profile.codesets.length;
                String[] codesets = profile.codesets;
                int length = codesets.length;
                for (int i = 0; i < length; i++) {
                    String prefix = codesets[i];
                    names = names + prefix;
                    count--;
                    if (count > 0) {
                        names = names + ",";
                    }
                }
                Logger.getInstance().debug("---------- getDeviceTypeByIndex: " + names);
                break;
            }
        }
        return names;
    }

    public static void initDeviceTypes() {
        // Clearing and re-adding creates fresh profiles, so any earlier index, selected flag or
        // enabled flag is lost.
        deviceTypes.clear();
        DeviceProfile profile = new DeviceProfile(tvTypeName, new String[]{"T"}, DeviceKind.TV);
        deviceTypes.add(profile);

        profile = new DeviceProfile(stbTypeName, new String[]{"C", "N", "S"}, DeviceKind.STB);
        deviceTypes.add(profile);

        profile = new DeviceProfile(audioTypeName, new String[]{"A", "D", "M", "R"}, DeviceKind.Audio);
        deviceTypes.add(profile);

        profile = new DeviceProfile("DVD", new String[]{"Y"}, DeviceKind.DVD_BD);
        deviceTypes.add(profile);

        // Projector uses the same "T" prefix as TV. Prefix and exact-codeset lookups reach TV
        // first, so only index- and name-based lookups can return this profile.
        profile = new DeviceProfile(projectorTypeName, new String[]{"T"}, DeviceKind.Projector);
        deviceTypes.add(profile);

        profile = new DeviceProfile(airconTypeName, new String[]{"Z"}, DeviceKind.AirCon);
        deviceTypes.add(profile);
    }

    // Rebuilds the profiles and assigns each one the position of its name in the given list.
    public static void setDeviceTypeNames(String[] names) {
        String name = "";
        // Resets every profile first, so an index from an earlier call never survives into this
        // one. A null list leaves all profiles at index 0 and unselected.
        initDeviceTypes();
        if (names != null) {
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < names.length; i++) {
                name = names[i];
                Iterator iterator = deviceTypes.iterator();
                while (iterator.hasNext()) {
                    DeviceProfile profile = (DeviceProfile) iterator.next();
                    // The first profile whose name matches, ignoring case, takes position i. If a
                    // name repeats in the list, its last position wins. Names that match no
                    // profile are only logged.
                    if (profile.name.compareToIgnoreCase(name) == 0) {
                        profile.index = i;
                        profile.selected = true;
                        break;
                    }
                }
                arrayList.add(name);
                Logger.getInstance().info("===> Device Type:" + i + ": " + name);
            }
        }
    }

    /**
     * True when the name at this position of the list given to setDeviceTypeNames is one of the
     * device-type profiles. Profiles whose names were not listed also have index 0, so only
     * listed (selected) profiles count.
     */
    public static boolean isNamedIndex(int index) {
        boolean named = false;
        Iterator iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            if (profile.selected && profile.index == index) {
                named = true;
                break;
            }
        }
        return named;
    }

    public static boolean isTypeEnabled(int index) {
        boolean enabled = false;
        Iterator iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile) iterator.next();
            // The first profile in list order with this index wins. Profiles never named keep
            // index 0, so index 0 reaches TV first even when TV was not selected. An unknown index
            // returns false.
            if (profile.index == index) {
                enabled = profile.enabled;
                break;
            }
        }
        return enabled;
    }
}
