/*
 * Parses text telematics frames of the form *TS01,device,hhmmssDDMMYY,KEY:value,...# into
 * OBDDeviceData records and chains each record to the one before it. DecodeTextAndSave is the
 * entry point. It copies APN, CID and WFS values into the caller's previous record and lets
 * DataDecode find each well-formed frame. TextFrameDecode then sends every KEY:value field to a
 * per-key decoder, which fills a fresh record and prints a readable trace through Output_String.
 * Each record then inherits identity fields and position from its predecessor, gets a great-circle
 * distance from it in kilometres, and an address that can be reused within two minutes. CAN and
 * OBD payloads arrive as hex strings, become value arrays and are walked item by item by their
 * length prefixes.
 */
package pririZa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dal.tables.OBDDeviceData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Decoder {

    /**
     * A start byte is examined only while more than 22 bytes remain from it, so a '*' too close to
     * the end of the buffer is never tried.
     */
    private static final int MinPacketLen = 22;
    /**
     * Formatted as two digits, giving the header *TS01 that both TextFrameFormatCheck and
     * TextFrameDecode require.
     */
    private static final int ProtocolVersion = 1;
    /**
     * Start and end markers of a text frame; DataDecode searches for them and TextFrameFormatCheck
     * verifies them.
     */
    private static final byte txtStartChar = '*';
    private static final byte txtEndChar = '#';
    private static final short binFlagChar = 0xf8;
    private static final short binEscapeChar = 0xf7;
    private static final short AckFlag = 0xfe;
    /**
     * Shared by all Decoder instances; DecodeTextAndSave copies its string form into PortNo on the
     * records it returns on its normal paths, so it should be set before decoding.
     */
    public static Integer PortNo = 0;

    /**
     * Decodes every frame in odbText and returns the last record, chained from Prev, which
     * supplies identity fields, the start position and the running total distance. Prev may be
     * null only if the text contains none of APN, CID or WFS, because those values are written
     * into Prev first; otherwise that write throws, the outer catch runs and null comes back. With
     * no decodable frames, Prev, or a new record if Prev is null, is returned with PortNo updated.
     */
    public OBDDeviceData DecodeTextAndSave(String odbText, OBDDeviceData Prev) {

        try {

            String APN = "";
            String CID = "";
            String WFS = "";
            // Each key is looked up only when its name occurs somewhere in the text. GetCode then
            // searches for the key with a colon, so text holding a bare APN without one yields
            // "NoSIM".
            if (odbText.contains("APN")) {
                APN = GetCode(odbText, "APN:");
            }
            if (odbText.contains("CID")) {
                CID = GetCode(odbText, "CID:");
            }
            if (odbText.contains("WFS")) {
                WFS = GetCode(odbText, "WFS:");
            }
            // Empty results leave Prev untouched, so values learnt from earlier messages persist
            // across messages that omit them.
            if (!APN.equalsIgnoreCase("")) {
                Prev.APN = APN;
            }
            if (!CID.equalsIgnoreCase("")) {
                Prev.SIM = CID;
            }
            // WFS becomes a label: exactly "0" gives Disabled, any value containing "1" gives
            // Enabled, and anything else, such as "NoSIM", keeps the previous label.
            if (!WFS.equalsIgnoreCase("") && WFS.equals("0")) {
                Prev.WFS = "Disabled";
            }
            if (!WFS.equalsIgnoreCase("") && WFS.contains("1")) {
                Prev.WFS = "Enabled";
            }
            // Config values are stored on Prev before decoding so that the copy loop below hands
            // them on to every decoded record.
            List<OBDDeviceData> olst = DecodeUsingText(odbText);
            if (olst.size() == 0) {
                if (Prev == null) {
                    Prev = new OBDDeviceData();
                }
                Prev.PortNo = PortNo.toString();
                return Prev;
            }

            // A new Prev is seeded with the first record's coordinates, so the first step distance
            // is measured from that record to itself. For equal points the cosine formula gives 1
            // and acos gives 0, so the trip starts at 0 km instead of at the distance from 0,0. A
            // missing first longitude is stored as "0".
            if (Prev == null) {

                Prev = new OBDDeviceData();

                if (olst.size() > 0) {

                    Prev.GPSLatitude = olst.get(0).GPSLatitude;
                    Prev.GPSLongitude = olst.get(0).GPSLongitude == null ? "0" : olst.get(0).GPSLongitude;
                } else {
                    Prev.GPSLatitude = "0";
                    Prev.GPSLongitude = "0";
                }
                Prev.PortNo = PortNo.toString();

            }

            // Same seeding for a caller-supplied Prev that carries no latitude yet.
            if (Prev.GPSLatitude == null || Prev.GPSLatitude == "0") {
                if (olst.size() > 0) {
                    Prev.GPSLatitude = olst.get(0).GPSLatitude;
                    Prev.GPSLongitude = olst.get(0).GPSLongitude == null ? "0" : olst.get(0).GPSLongitude;
                } else {
                    Prev.GPSLatitude = "0";
                    Prev.GPSLongitude = "0";
                }
                Prev.PortNo = PortNo.toString();
            }

            // Holds the previous record of this batch; its timestamp and address fields decide
            // whether the next record can reuse them.
            OBDDeviceData LastAddress = new OBDDeviceData();

            // Records are processed in frame order, and each becomes Prev for the next, so
            // identity fields, start position and total distance chain from record to record. Any
            // exception in the loop, such as a latitude that parseDouble rejects, ends the loop,
            // and the outer catch returns the last record reached.
            for (OBDDeviceData tt : olst) {

                // A frame without a usable GPS field inherits the previous position, which makes
                // its step distance zero.
                if (tt.GPSLatitude == null) tt.GPSLatitude = Prev.GPSLatitude == null ? "0" : Prev.GPSLatitude;
                if (tt.GPSLongitude == null) tt.GPSLongitude = Prev.GPSLongitude == null ? "0" : Prev.GPSLongitude;
                // Identity and account fields are taken from Prev rather than from the frame, so
                // they carry forward unchanged through the batch.
                tt.HasServie = Prev.HasServie;
                tt.DriverId = Prev.DriverId;
                tt.VIN = Prev.VIN;
                tt.PortNo = PortNo.toString();
                // The previous position falls back to "0.0" so that parseDouble below never
                // receives null.
                tt.GPSPrevLatitude = Prev.GPSLatitude == null ? "0.0" : Prev.GPSLatitude;
                tt.GPSPrevLongitude = Prev.GPSLongitude == null ? "0.0" : Prev.GPSLongitude;
                // Step distance in kilometres from Prev's position to this record's position, via
                // getDistance.
                tt.GPSDistance = Decoder.getDistance(Double.parseDouble(tt.GPSPrevLatitude), Double.parseDouble(tt.GPSPrevLongitude), Double.parseDouble(tt.GPSLatitude), Double.parseDouble(tt.GPSLongitude == null ? "0.0" : tt.GPSLongitude));
                // Running total: each record adds its step to its predecessor's total, so the last
                // record holds the sum for the batch plus whatever Prev brought in.
                tt.GPSTotalDistance = tt.GPSDistance + Prev.GPSTotalDistance;
                tt.SIM = Prev.SIM;
                tt.CompanyId = Prev.CompanyId;
                tt.CompanyName = Prev.CompanyName;
                tt.APN = Prev.APN;
                tt.UnitNo = Prev.UnitNo;
                tt.WFS = Prev.WFS;
                tt.VehicleType = Prev.VehicleType;
                // A frame without a GPS field leaves speed null; it is stored as 0.
                tt.GPSSpeed = tt.GPSSpeed != null ? tt.GPSSpeed : 0;
                if (LastAddress.GPSLatitude != "0") {
                    int Minutes = Integer.parseInt("2");
                    // Reuse window: the gap is counted in whole minutes by integer division, so
                    // 119 seconds gives 1 and reuses the last address, while 120 seconds gives 2
                    // and takes the lookup path. A missing timestamp on either side also takes the
                    // lookup path.
                    if (LastAddress.TimeStamp != null && tt.TimeStamp != null && ((tt.TimeStamp.getTime() - LastAddress.TimeStamp.getTime()) / (60 * 1000)) < Minutes) {
                        tt.Location = LastAddress.Location;
                        tt.City = LastAddress.City;
                        tt.State = LastAddress.State;
                        tt.Country = LastAddress.Country;
                        tt.PostalCode = LastAddress.PostalCode;
                    } else {
                        // Lookup path: the coordinates and the record are passed to BingAddress,
                        // and the five address fields are then read back from that object.
                        BingAddress oAddress = new BingAddress();
                        oAddress.RetrieveFormatedAddressFromBing(tt.GPSLatitude, tt.GPSLongitude, tt);
                        if (oAddress != null) {
                            tt.Location = oAddress.Location;
                            tt.City = oAddress.City;
                            tt.State = oAddress.State;
                            tt.Country = oAddress.Country;
                            tt.PostalCode = oAddress.PostalCode;
                        }
                    }
                }

                boolean DoWriteFile = Boolean.parseBoolean("false");
                if (DoWriteFile) {
                    String JsonFilePath = "E:\\Sample-Projects\\OBD_Tracker\\DeviceJsonFinal";
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    String json = gson.toJson(tt);
                    String VIN = tt.VIN.isEmpty() ? tt.DeviceId.trim() : tt.VIN.trim();
                    String FileName = String.format("%1$s\\%2$s_%3$s.txt", JsonFilePath, VIN.toUpperCase(), tt.TimeStamp.getTime());
                    String OBDName = String.format("%1$s\\%2$s_%3$s.txt", JsonFilePath, tt.DeviceId.toUpperCase(), tt.TimeStamp.getTime());

                    try {
                        if (OBDName != FileName) {
                            File fileObd = new File(OBDName);
                            if (fileObd.exists()) {
                                Decoder.AppendAllText(FileName, ReadAllLines(OBDName));
                                fileObd.delete();
                            }
                        }
                        Decoder.AppendAllText(FileName, json + "\n");
                    } catch (Exception ex) {
                        System.out.println("Exception:" + ex.getMessage());
                        Decoder.AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + new Date().getTime() + ".txt", new Date() + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());
                    }
                }
                // Advance both references so the next record compares its time and position
                // against this one.
                LastAddress = tt;
                Prev = tt;
            }
            try {
                boolean DoProWriteFile = Boolean.parseBoolean("false");
                if (DoProWriteFile) {
                    String JsonProFilePath = "E:\\Sample-Projects\\OBD_Tracker\\DeviceJsonFinalPro";
                }
            } catch (Exception ex) {
                System.out.println("Exception:" + ex.getMessage());
                Decoder.AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + new Date().getTime() + ".txt", new Date() + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());
            }
            if (olst != null) {
                return Prev;
            }
            return new OBDDeviceData();
        } catch (Exception ex) {
            System.out.println(ex);
            Decoder.AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + new Date().getTime() + ".txt", new Date() + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());
            return Prev;
        }
    }

    /**
     * Reads a whole file into one string, ending every line with "\n" whatever the original line
     * ending was. On an IOException the message goes to standard error and the text read so far is
     * returned. The result is also echoed to standard output.
     */
    public static String ReadAllLines(String oBDName) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(oBDName))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            System.err.format("IOException: %s%n", e);
        }
        System.out.println(sb);
        return sb.toString();
    }

    /**
     * Distance in kilometres between two latitude/longitude points given in degrees; the unit is
     * fixed to 'K'. Example: two points on the equator one degree of longitude apart give about
     * 111.19 km.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        char unit = 'K';     //'K' for kilometers and 'M' for miles
        return distance(lat1, lon1, lat2, lon2, unit);
    }

    // unit is the unit of measurement
    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {

        // Spherical law of cosines: the cosine of the central angle is sin(lat1)·sin(lat2) +
        // cos(lat1)·cos(lat2)·cos(Δlon), with every angle first converted to radians.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly above 1 for identical or very close points, and
        // acos would then return NaN; clamping to 1 yields an angle of 0 instead.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // The angle in degrees times 60 gives nautical miles, one per minute of arc, and 1.1515
        // converts those to statute miles; for one degree that is 60 × 1.1515 = 69.09 miles.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            // Miles to kilometres: 69.09 × 1.609344 ≈ 111.19 km in the one-degree example. A unit
            // other than 'K' or 'N' leaves the value in miles.
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Converts the text to bytes with the platform default charset and hands them to the frame
     * scanner; the list is empty when no valid frame is found.
     */
    public static List<OBDDeviceData> DecodeUsingText(String odbText) {

        byte[] textData = odbText.getBytes();
        return DataDecode(textData);

    }

    /**
     * Scans a byte buffer for text frames and decodes each into a record, in order of appearance.
     * A frame starts with '*', ends at the next '#', and must pass both the span-length test and
     * TextFrameFormatCheck. Any rejected start is skipped one byte at a time, so a later '*' can
     * still begin a frame.
     */
    static List<OBDDeviceData> DataDecode(byte[] buffer) {

        List<OBDDeviceData> oLstOBDDeviceData = new ArrayList<>();
        if (buffer.length == 0) {
            return oLstOBDDeviceData;
        }
        int Offset = 0;

        while ((Offset + Decoder.MinPacketLen) < buffer.length) {
            if (buffer[Offset] == Decoder.txtStartChar) {
                String bufferStr = new String(buffer);

                // check if the package is integral
                int endPos = bufferStr.indexOf(Decoder.txtEndChar, Offset + 1);

                // Rejects a start with no closing '#', or one whose '#' lies fewer than 20
                // positions after it; for example, '*' at 0 with '#' at 15 is dropped and scanning
                // resumes at 1.
                if ((endPos == -1) || ((endPos - Offset) < 20)) {
                    Offset++;
                    continue;
                }

                if (!TextFrameFormatCheck(buffer, Offset, endPos)) {

                    Offset++;
                    continue;
                }

                // The frame string keeps both the '*' and the trailing '#'; TextFrameDecode strips
                // the '#' itself.
                String strFrame = bufferStr.substring(Offset, endPos + 1);

                OBDDeviceData oModel = TextFrameDecode(strFrame);
                // A null result from a bad header is dropped, but a record whose field decoding
                // failed midway is still added.
                if (oModel != null)
                    oLstOBDDeviceData.add(oModel);
                // Resume right after the '#' so that a following frame can begin immediately.
                Offset = endPos + 1;
                continue;
            } else {
                Offset++;
            }
        }

        return oLstOBDDeviceData;
    }

    /**
     * Decodes one frame string into a new record. The header must be *TS01 (case-insensitive),
     * with at least four comma fields: header, device id, a twelve-digit time, then KEY:value
     * fields. A bad header returns null. An exception while decoding fields is caught, and the
     * record filled so far is returned.
     */
    private static OBDDeviceData TextFrameDecode(String str) {

        OBDDeviceData oOBDDeviceData = new OBDDeviceData();

        try {
            final String TabChars = "    ";
            // Keys are matched by prefix in this array order, and the switch below dispatches on
            // the array position, so reordering the array changes which decoder runs. RFI, EVT,
            // BCN, TRP and SAT match a position but have no decoder case.
            String[] infoKeyWords = {"GPS", "LBS", "STT", "MGR", "ADC", "GFS", "OBD", "OAL", "FUL", "HDB", "CAN", "HVD", "VIN", "RFI", "EVT", "BCN", "EGT", "TRP", "SAT"};

            Output_String(String.format("TXT frame: %1$s\r\n", str));

            // Remove last character '#'
            str = str.substring(0, str.length() - 1);

            // Split string to tokens by comma
            String[] info = str.split(",");
            // Check header of frame
            String protocolVer = String.format("%02d", ProtocolVersion);
            String frameFirst = String.format("*TS%1$s", protocolVer);
            // Fewer than four fields, or any other header, makes the frame invalid, and null is
            // returned before any field is read.
            if (info.length < 4 || (!info[0].equalsIgnoreCase(frameFirst))) {
                Output_String(String.format("%1$sFrame error!\r\n", TabChars));
                return null;
            }

            // Get device id
            Output_String(String.format("%1$sDevice ID: %2$s\r\n", TabChars, info[1]));

            String deviceId = info[1];
            oOBDDeviceData.DeviceId = deviceId;


            // Get time
            if ((info[2].length() == 12) && (!info[2].equals("000000000000"))) {
                // Only a twelve-character time other than all zeros is parsed; otherwise the
                // record's TimeStamp is not set here.
                oOBDDeviceData.TimeStamp = GetDateTimeFromString(info[2]);
                oOBDDeviceData.strTimeStamp = oOBDDeviceData.TimeStamp.toString();
            } else {
                Output_String(String.format("%1$sTime stamp: %2$s\r\n", TabChars, "Unknown"));
            }

            // Get content
            for (int i = 3; i < info.length; i++) {
                int keyIndex;
                int keyId = 0;
                // Each field splits on ':'. Anything other than exactly one colon with a non-empty
                // value is skipped: "EVT:" splits into one part and "A:B:C" into three.
                String[] strFields = info[i].split(":");


                if (strFields.length != 2 || strFields[1].equals("")) {
                    continue;
                }

                // The digits after a three-letter key become keyId, so "FUL2" gives 2, and a
                // non-numeric suffix throws into the catch. With no matching key, keyIndex ends at
                // the array length and the default case ignores the field.
                for (keyIndex = 0; keyIndex < infoKeyWords.length; keyIndex++) {
                    if (strFields[0].startsWith(infoKeyWords[keyIndex])) {
                        if (strFields[0].length() > 3) {
                            keyId = Integer.parseInt(strFields[0].substring(3));
                        }
                        break;
                    }
                }
                switch (keyIndex) {
                    case 0:// GPS
                        GpsDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 1:// LBS
                        LbsDecodeFromString(strFields[1]);
                        break;
                    case 2:// STT
                        SttDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 3:// MGR
                        MgrDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 4:// ADC
                        AdcDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 5:// GFS
                        GfsDecodeFromString(strFields[1]);
                        break;
                    case 6:// OBD
                        ObdDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 7:// OAL
                        OalDecodeFromString(strFields[1]);
                        break;
                    case 8:// FUL
                        FulDecodeFromString(strFields[1], keyId, oOBDDeviceData);
                        break;
                    case 9:// HDB
                        HdbDecodeFromString(strFields[1]);
                        break;
                    case 10:// CAN
                        CanDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 11:// HVD
                        HvdDecodeFromString(strFields[1]);
                        break;
                    case 12:// VIN
                        VinDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    case 16:// EGT
                        EgtDecodeFromString(strFields[1], oOBDDeviceData);
                        break;
                    default:
                        break;
                }
            }
            Output_String("\r\n");
        } catch (Exception ex) {
            System.out.println("Exception:" + ex.getMessage());
            String JsonProFilePath = "E:\\Sample-Projects\\OBD_Tracker\\DeviceJsonFinalPro";
            String FullPro = String.format("%1$s_%2$s_problen.txt", JsonProFilePath, new Random().longs().toString().substring(0, 8));
            Decoder.AppendAllText(FullPro, str + "\n");
        }
        return oOBDDeviceData;
    }

    /**
     * Stores the engine-seconds text as received, without numeric parsing.
     */
    private static void EgtDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        Output_String(String.format("    Engine seconds: {0}(seconds)\r\n", str));
        oOBDDeviceData.EngineSeconds = str;
    }

    /**
     * Stores the VIN text as received on the frame's record.
     */
    private static void VinDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String strVin = String.format("    VIN: {0}\r\n", str);
        Output_String(strVin);
        oOBDDeviceData.VIN = str;

    }

    /**
     * Turns a hex string into bytes, two characters per byte, and walks them as J1708 items; an
     * odd length is ignored entirely. The items are only printed and nothing is stored on any
     * record.
     */
    private static void HvdDecodeFromString(String str) {
        if (str.length() % 2 != 0) {
            return;
        }
        Output_String("    J1708:\r\n");
        byte[] j1708data = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so "FF" becomes -1;
            // J1708DataDecode masks with 0x3f and 0xff before using the value.
            j1708data[i] = (byte) Integer.parseInt(str.substring(2 * i, (2 * i) + 2), 16);
        }
        J1708DataDecode(j1708data);
    }

    // each item: one byte, top two bits the type (1 MID, 2 J1587 PID, 3 PID on page 2), low six bits the count of bytes after it
    private static void J1708DataDecode(byte[] hvddata) {
        int pos = 0;
        while (pos < hvddata.length) {
            int len = hvddata[pos] & 0x3f;
            int type = (hvddata[pos] >> 6) & 0x03;
            // An item whose declared length runs past the buffer ends the walk, and no partial
            // item is printed.
            if (len + pos + 1 > hvddata.length) {
                break;
            }

            // Items of length 2 to 22 with a nonzero type are printed; others, such as type 0, are
            // not printed but are still stepped over by their length.
            if (len >= 2 && len <= 22 && type != 0) {
                String hex = "";
                // Data starts one byte after the header for a MID item, and two bytes after it for
                // PID items, whose first byte is the PID number. Example header 0x83: type 2 and
                // length 3, so one PID byte then two data bytes are shown.
                for (int i = pos + (type == 1 ? 1 : 2); i <= pos + len; i++) {
                    hex += String.format("%02X ", hvddata[i] & 0xff);
                }
                if (type == 1) {
                    Output_String(String.format("        MID: %1$s\r\n", hex));
                } else {
                    // Type 3 adds 256 to the PID byte, so PID byte 0x10 on that page prints as
                    // PID272.
                    Output_String(String.format("        PID%1$s: %2$s\r\n", (hvddata[pos + 1] & 0xff) + (type == 3 ? 256 : 0), hex));
                }
            }
            // Step past the header byte and the len bytes that follow it.
            pos += len + 1;
        }
    }

    /**
     * Turns the CAN hex string into values 0 to 255, two characters each, and walks them as J1939
     * items; an odd length is ignored. Each pair is also printed with its index.
     */
    private static void CanDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {

        if (str.length() % 2 != 0) {
            return;
        }
        Output_String("    J1939:\r\n");
        int[] j1939data = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {

            System.out.println(i + " >>>> " + str.substring(2 * i, (2 * i) + 2));

            j1939data[i] = Integer.parseInt(str.substring(2 * i, (2 * i) + 2), 16);

        }

        J1939DataDecode(j1939data, oOBDDeviceData);
    }

    /**
     * Walks length-prefixed items: a length byte L, then L bytes made of a zero byte, a 16-bit PGN
     * high byte first, and L-3 data bytes. Example: 0B 00 FE EE plus eight data bytes is L = 11,
     * PGN 0xFEEE = 65262 and 8 data bytes, 12 bytes in all. Items shorter than 4 bytes or with a
     * nonzero second byte are stepped over; an item that overruns the buffer ends the walk.
     */
    private static void J1939DataDecode(int[] candata, OBDDeviceData oOBDDeviceData) {
        int pos = 0;
        while (pos < candata.length) {
            int len = candata[pos];
            if (len + pos + 1 > candata.length) {
                break;
            }

            if (len >= 4 && candata[pos + 1] == 0) {
                int pgn = ReadUint16(candata, pos + 2);
                // The data copy starts after the length, zero and two PGN bytes, at pos+4, and its
                // length L-3 keeps it inside the item that the bounds check already accepted.
                int[] value = new int[len - 3];
                System.arraycopy(candata, pos + 4, value, 0, value.length);
                J1939PgnDecode(value, pgn, oOBDDeviceData);
                pos += len + 1;
                continue;
            }
            pos += len + 1;
        }
    }

    /**
     * Turns one PGN's data bytes into record fields and appends one readable line per signal to
     * the trace. Multi-byte signals are little-endian: ReadUint16/ReadUint32 read high byte first,
     * and ReverseBytes16/32 swap the result. Missing bytes read as 0, so a short payload gives
     * offset values such as -125 % or -40 °C rather than an error. Unknown PGNs print only the hex
     * dump.
     */
    private static void J1939PgnDecode(int[] value, int pgn, OBDDeviceData oOBDDeviceData) {
        // Hex dump of the data bytes, e.g. values 0x12 and 0xAB give "12 AB ".
        String hex = "";
        for (int i = 0; i < value.length; i++) {
            hex += String.format("%02X ", value[i]);
        }

        String strCan = String.format("        PGN%1$s: %2$s- ", pgn, hex);
        String blanks = "                    ";
        switch (pgn) {

            case 65215:// 0x00FEBF:
                strCan += "Wheel Base Speed\r\n";
                // Bytes 0-1 little-endian at 1/256 km/h per bit: bytes 00 19 read as 0x0019, swap
                // to 0x1900 = 6400, and 6400/256 = 25 km/h.
                oOBDDeviceData.WheelBasedVehicleSpeed = ((((ReverseBytes16(ReadUint16(value, 0)))) / 256.0f));
                break;
            case 61444:// 0x00F004:
                strCan += "Electronic Engine Controller 1\r\n";
                strCan += String.format("{0}{1}-Engine Torque Mode\r\n", blanks, (ReadUnsignedByte(value, 0) & 0x0f));
                // The low nibble of byte 0 is the torque mode; its high nibble, at 0.125 per step,
                // is the high-resolution torque below.
                oOBDDeviceData.EngineTorqueMode = (ReadUnsignedByte(value, 0) & 0x0f);

                strCan += String.format("{0}{1} ActualEngine - Percent Torque High Resolution\r\n", blanks,
                        (0.125 * ((ReadUnsignedByte(value, 0) >> 4) & 0x0f)));
                oOBDDeviceData.ActualEngineTorqueHR = (0.125 * ((ReadUnsignedByte(value, 0) >> 4) & 0x0f));

                strCan += String.format("{0}{1}-Driver's Demand Engine - Percent Torque\r\n", blanks,
                        (-125 + ReadUnsignedByte(value, 1)));
                // Percent-torque bytes carry an offset of -125, so 0x7D (125) means 0 % and 0xFA
                // (250) means 125 %.
                oOBDDeviceData.DriverDemandedTorquePer = (-125 + ReadUnsignedByte(value, 1));

                strCan += String.format("{0}{1}-Actual Engine - Percent Torque\r\n", blanks, (-125 + ReadUnsignedByte(value, 2)));
                oOBDDeviceData.ActualTorquePer = (-125 + ReadUnsignedByte(value, 2));

                strCan += String.format("{0}{1}RPM-Engine speed\r\n", blanks,
                        (0.125 * ReverseBytes16(ReadUint16(value, 3))));
                // Bytes 3-4 little-endian at 0.125 rpm per bit: bytes 80 0C give 0x0C80 = 3200, so
                // 400 rpm. Any speed above zero marks the engine as running.
                oOBDDeviceData.RPMEngineSpeed = (0.125 * ReverseBytes16(ReadUint16(value, 3)));
                oOBDDeviceData.EngineRunning = (oOBDDeviceData.RPMEngineSpeed > 0);

                strCan += String.format("{0}{1}-Source Address of Controlling Device for Engine Control\r\n", blanks,
                        (ReadUnsignedByte(value, 5)));
                oOBDDeviceData.SourceAddress = (ReadUnsignedByte(value, 5));

                strCan += String.format("{0}{1}-Engine Starter Mode\r\n", blanks, (ReadUnsignedByte(value, 6) & 0x0f));
                oOBDDeviceData.EngineStarterMode = (ReadUnsignedByte(value, 6) & 0x0f);

                strCan += String.format("{0}{1} Engine Demand – Percent Torque\r\n", blanks,
                        (-125 + ReadUnsignedByte(value, 7)));
                oOBDDeviceData.EngineDemandTorquePer = (-125 + ReadUnsignedByte(value, 7));
                break;
            case 65262:// 0x00FEEE:
                strCan += "Engine Temperature 1\r\n";
                strCan += String.format("{0}{1}deg C-Engine Coolant Temperature\r\n", blanks,
                        ((double) ReadUnsignedByte(value, 0) - 40));
                // Coolant temperature is byte 0 minus 40, so 0x6C (108) gives 68 °C, stored as the
                // text "68.0".
                oOBDDeviceData.EngineCoolantTemperature = (String.format("%1$s", ((double) ReadUnsignedByte(value, 0) - 40)));
                break;
            case 65263:// 0x00FEEF:
                strCan += "Engine Fluid Level/Pressure 1\r\n";
                strCan += String.format("{0}{1}kPa-Engine Fuel Delivery Pressure\r\n", blanks,
                        (4 * ReadUnsignedByte(value, 0)));
                // Pressures scale per bit: 4 kPa for fuel delivery and oil, 0.05 kPa for blow-by
                // and 2 kPa for coolant. Levels are 0.4 % per bit, so a raw 250 gives 100 %.
                oOBDDeviceData.EngineFuelDeliveryPresure = (4 * ReadUnsignedByte(value, 0));

                strCan += String.format("{0}{1}kPa-Engine Extended Crankcase Blow-by Pressure\r\n", blanks,
                        (0.05 * ReadUnsignedByte(value, 1)));
                oOBDDeviceData.EngineExtendedCrankcaseBlowbyPressure = (0.05 * ReadUnsignedByte(value, 1));

                strCan += String.format("{0}{1} Engine Oil Level\r\n", blanks, (0.4 * ReadUnsignedByte(value, 2)));
                oOBDDeviceData.EngineOilLevel = (0.4 * ReadUnsignedByte(value, 2));

                strCan += String.format("{0}{1}kPa-Engine Oil Pressure\r\n", blanks, (4 * ReadUnsignedByte(value, 3)));
                oOBDDeviceData.EngineOilPressureKPA = (4 * ReadUnsignedByte(value, 3));

                strCan += String.format("{0}{1}kPa-Engine Crankcase Pressure\r\n", blanks,
                        (-225.0f + ReverseBytes16(ReadUint16(value, 4)) / 128.0f)
                );
                // Bytes 4-5 little-endian at 1/128 kPa with a -225 offset: a raw 28800 gives 225 -
                // 225 = 0 kPa.
                oOBDDeviceData.EngineCrankcasePressureKPA = (-225.0f + ReverseBytes16(ReadUint16(value, 4)) / 128.0f);

                strCan += String.format("{0}{1}kPa-Engine Coolant Pressure\r\n", blanks,
                        (2 * ReadUnsignedByte(value, 6)));
                oOBDDeviceData.EngineCoolantPressureKPA = (2 * ReadUnsignedByte(value, 6));

                strCan += String.format("{0}{1} Engine Coolant Level\r\n", blanks, (0.4 * ReadUnsignedByte(value, 7)));
                oOBDDeviceData.EngineCoolantLevel = (0.4 * ReadUnsignedByte(value, 7));
                break;
            case 65265:// 0x00FEF1:
                strCan += "Cruise Control/Vehicle Speed\r\n";
                strCan += String.format("{0}{1}-Two Speed Axle Switch\r\n", blanks, (ReadUnsignedByte(value, 0) & 0x03));
                // Byte 0 holds four 2-bit switch states, low pair first: axle, parking brake,
                // cruise pause, release inhibit. Bytes 3, 4 and 7 are split the same way; byte 6
                // gives a 5-bit PTO state and a 3-bit cruise state.
                oOBDDeviceData.TwoSpeedAxleSwitch = (ReadUnsignedByte(value, 0) & 0x03);

                strCan += String.format("{0}{1}-Parking Brake Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 0) >> 2) & 0x03));
                oOBDDeviceData.ParkingBrakeSwitch = ((ReadUnsignedByte(value, 0) >> 2) & 0x03);

                strCan += String.format("{0}{1}-Cruise Control Pause Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 0) >> 4) & 0x03));
                oOBDDeviceData.CruiseControlPauseSwitch = ((ReadUnsignedByte(value, 0) >> 4) & 0x03);

                strCan += String.format("{0}{1}-Park Brake Release Inhibit Request\r\n", blanks,
                        ((ReadUnsignedByte(value, 0) >> 6) & 0x03));
                oOBDDeviceData.ParkBrakeReleaseInhibitRequest = ((ReadUnsignedByte(value, 0) >> 6) & 0x03);

                strCan += String.format("{0}{1}km/h-Wheel-Based Vehicle Speed\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 1)) / 256.0f));
                // Same 1/256 km/h scale as PGN 65215, here from bytes 1-2. It writes the same
                // record field, so whichever of the two PGNs comes later in the payload sets the
                // final value.
                oOBDDeviceData.WheelBasedVehicleSpeed = (ReverseBytes16(ReadUint16(value, 1)) / 256.0f);

                strCan += String.format("{0}{1}-Cruise Control Active\r\n", blanks, (ReadUnsignedByte(value, 3) & 0x03));
                oOBDDeviceData.CruiseControlActive = ((ReadUnsignedByte(value, 3) & 0x03));

                strCan += String.format("{0}{1}-Cruise Control Enable Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 3) >> 2) & 0x03));
                oOBDDeviceData.CruiseControlEnableSwitch = ((ReadUnsignedByte(value, 3) >> 2) & 0x03);

                strCan += String.format("{0}{1}-Brake Switch\r\n", blanks, ((ReadUnsignedByte(value, 3) >> 4) & 0x03));
                oOBDDeviceData.BrakeSwitch = ((ReadUnsignedByte(value, 3) >> 4) & 0x03);

                strCan += String.format("{0}{1}-Clutch Switch\r\n", blanks, ((ReadUnsignedByte(value, 3) >> 6) & 0x03));
                oOBDDeviceData.ClutchSwitch = ((ReadUnsignedByte(value, 3) >> 6) & 0x03);

                strCan += String.format("{0}{1}-Cruise Control Set Switch\r\n", blanks,
                        (ReadUnsignedByte(value, 4) & 0x03));
                oOBDDeviceData.CruiseControlSetSwitch = (ReadUnsignedByte(value, 4) & 0x03);

                strCan += String.format("{0}{1}-Cruise Control Coast (Decelerate) Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 4) >> 2) & 0x03));
                oOBDDeviceData.CruiseControlCoastDecelerateSwitch = ((ReadUnsignedByte(value, 4) >> 2) & 0x03);

                strCan += String.format("{0}{1}-Cruise Control Resume Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 4) >> 4) & 0x03));
                oOBDDeviceData.CruiseControlResumeSwitch = ((ReadUnsignedByte(value, 4) >> 4) & 0x03);

                strCan += String.format("{0}{1}-Cruise Control Accelerate Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 4) >> 6) & 0x03));
                oOBDDeviceData.CruiseControlAccelerateSwitch = ((ReadUnsignedByte(value, 4) >> 6) & 0x03);

                strCan += String.format("{0}{1}km/h-Cruise Control Set Speed\r\n", blanks,
                        (ReadUnsignedByte(value, 5)));
                oOBDDeviceData.CruiseControlSetSpeedKmPerHr = (ReadUnsignedByte(value, 5));

                strCan += String.format("{0}{1}-PTO Governor State\r\n", blanks, (ReadUnsignedByte(value, 6) & 0x1f));
                oOBDDeviceData.PTOGovernorState = (ReadUnsignedByte(value, 6) & 0x1f);

                strCan += String.format("{0}{1}-Cruise Control States\r\n", blanks,
                        ((ReadUnsignedByte(value, 6) >> 5) & 0x07));
                oOBDDeviceData.CruiseControlStates = ((ReadUnsignedByte(value, 6) >> 5) & 0x07);

                strCan += String.format("{0}{1}-Engine Idle Increment Switch\r\n", blanks,
                        (ReadUnsignedByte(value, 7) & 0x03));
                oOBDDeviceData.EngineIdleIncrementSwitch = (ReadUnsignedByte(value, 7) & 0x03);

                strCan += String.format("{0}{1}-Engine Idle Decrement Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 7) >> 2) & 0x03));
                oOBDDeviceData.EngineIdleDecrementSwitch = ((ReadUnsignedByte(value, 7) >> 2) & 0x03);

                strCan += String.format("{0}{1}-Engine Test Mode Switch\r\n", blanks,
                        ((ReadUnsignedByte(value, 7) >> 4) & 0x03));
                oOBDDeviceData.EngineTestModeSwitch = ((ReadUnsignedByte(value, 7) >> 4) & 0x03);

                strCan += String.format("{0}{1}-Engine Shutdown Override Switchh\r\n", blanks,
                        ((ReadUnsignedByte(value, 7) >> 6) & 0x03));
                oOBDDeviceData.EngineShutdownOverrideSwitch = ((ReadUnsignedByte(value, 7) >> 6) & 0x03);
                break;
            case 65217:// 0x00FEC1:
                strCan += "High Resolution Vehicle Distance\r\n";
                // Bytes 0-3 little-endian at 5 m per bit, hence /200 for km; the value is kept
                // both as text and as a number.
                oOBDDeviceData.HighResolutionVehicleDistanceInKM = (String.format("%1$s",
                        (ReverseBytes32(ReadUint32(value, 0)) / 200.0))
                );
                strCan += String.format("{0}{1}km-High Resolution Total Vehicle Distance\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 0)) / 200.0));
                oOBDDeviceData.HighResolutionTotalVehicleDistanceInKM = (ReverseBytes32(ReadUint32(value, 0)) / 200.0);
                break;
            case 65132:// 0x00FE6C:
                strCan += "Tachograph\r\n";
                // The Tachograph and Vehicle Direction/Speed values are only traced, not stored on
                // the record.
                strCan += String.format("%1$s%2$skm/h-Vehicle speed\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 6)) / 256.0));
                break;
            case 65227:// 0x00FECB:
                strCan += "(DM2)Previously active DTCs and lamp status information\r\n";
                // DM2 and DM1 share one decoder, which sets the lamp states on the record and adds
                // the fault list to the trace.
                strCan += J1939DtcsDecode(value, oOBDDeviceData);
                break;

            case 61443:// 0x00F003:
                strCan += "Electronic Engine Controller 2\r\n";
                strCan += String.format("{0}{1} Accelerator Pedal Position\r\n", blanks, (0.4 * ReadUnsignedByte(value, 1)));
                // Accelerator pedal position is byte 1 at 0.4 % per bit.
                oOBDDeviceData.AccPedalPos = (0.4 * ReadUnsignedByte(value, 1));
                break;

            case 65270:// 0x00FEF6:
                strCan += "Inlet/Exhaust Conditions 1\r\n";
                strCan += String.format("{0}{1}kPa-Engine Diesel Particulate Filter Inlet Pressure\r\n", blanks,
                        (0.5 * ReadUnsignedByte(value, 0)));
                oOBDDeviceData.EngineDieselParticulateFilterInletPressureKPA = (0.5 * ReadUnsignedByte(value, 0));

                strCan += String.format("{0}{1}kPa-Engine Intake Manifold #1 Pressure\r\n", blanks,
                        (2 * ReadUnsignedByte(value, 1)));
                oOBDDeviceData.EngineIntakeManifoldOnePressureKPA = (2 * ReadUnsignedByte(value, 1));

                strCan += String.format("{0}{1}deg C-Engine Intake Manifold 1 Temperature\r\n", blanks,
                        (-40 + ReadUnsignedByte(value, 2)));
                oOBDDeviceData.EngineIntakeManifoldOneTemperatureDEGC = (-40 + ReadUnsignedByte(value, 2));

                strCan += String.format("{0}{1}kPa-Engine Air Inlet Pressure\r\n", blanks,
                        (2 * ReadUnsignedByte(value, 3)));
                oOBDDeviceData.EngineAirInletPressureKPA = (2 * ReadUnsignedByte(value, 3));

                strCan += String.format("{0}{1}kPa-Engine Air Filter 1 Differential Pressure\r\n", blanks,
                        (0.05 * ReadUnsignedByte(value, 4)));
                oOBDDeviceData.EngineAirFilterOneDifferentialPressureKPA = (0.05 * ReadUnsignedByte(value, 4));

                strCan += String.format("{0}{1}deg C-Engine Exhaust Gas Temperature\r\n", blanks,
                        (-273 + 0.03125 * ReverseBytes16(ReadUint16(value, 5)))
                );
                // Exhaust temperature is bytes 5-6 little-endian at 0.03125 °C per bit minus 273:
                // a raw 9536 gives 298 - 273 = 25 °C.
                oOBDDeviceData.EngineExhaustGasTemperatureDEGC = (-273 + 0.03125 * ReverseBytes16(ReadUint16(value, 5)));

                strCan += String.format("{0}{1}kPa-Engine Coolant Filter Differential Pressure\r\n", blanks,
                        (0.5 * ReadUnsignedByte(value, 7)));
                oOBDDeviceData.EngineCoolantFilterDifferentialPressureKPA = (0.5 * ReadUnsignedByte(value, 7));
                break;
            case 65271:// 0x00FEF7:
                strCan += "Vehicle Electrical Power 1\r\n";
                strCan += String.format("{0}{1}A-Net Battery Current\r\n", blanks,
                        (-125 + ReadUnsignedByte(value, 0)));
                // Net battery current is byte 0 minus 125 A; alternator current is byte 1 with no
                // offset.
                oOBDDeviceData.NetBatteryCurrentA = (-125 + ReadUnsignedByte(value, 0));

                strCan += String.format("{0}{1}A-Alternator Current\r\n", blanks, (ReadUnsignedByte(value, 1)));
                oOBDDeviceData.AlternatorCurrentA = (ReadUnsignedByte(value, 1));

                strCan += String.format("{0}{1}V-Charging System Potential (Voltage)\r\n", blanks,
                        0.05 * ReverseBytes16(ReadUint16(value, 2)));
                // Voltages are 16-bit little-endian at 0.05 V per bit: bytes 19 01 swap to 0x0119
                // = 281, which is 14.05 V.
                oOBDDeviceData.ChargingSystemPotentialVoltage = (0.05 * ReverseBytes16(ReadUint16(value, 2)));

                strCan += String.format("{0}{1}V-Battery Potential / Power Input 1\r\n", blanks,
                        0.05 * ReverseBytes16(ReadUint16(value, 4)));
                oOBDDeviceData.BatteryPotentialPowerInputOneV = (0.05 * ReverseBytes16(ReadUint16(value, 4)));

                strCan += String.format("{0}{1}V-Keyswitch Battery Potential\r\n", blanks,
                        0.05 * ReverseBytes16(ReadUint16(value, 6)));
                oOBDDeviceData.KeyswitchBatteryPotentialV = (0.05 * ReverseBytes16(ReadUint16(value, 6)));
                break;
            case 65276:// 0x00FEFC:
                strCan += "(R)Dash Display\r\n";
                strCan += String.format("{0}{1} Washer Fluid Level\r\n", blanks,
                        (0.4 * ReadUnsignedByte(value, 0)));
                oOBDDeviceData.WasherFluidLevel = (0.4 * ReadUnsignedByte(value, 0));

                strCan += String.format("{0}{1} Fuel Level 1\r\n", blanks, (0.4 * ReadUnsignedByte(value, 1)));
                oOBDDeviceData.FuelLevelOne = (0.4 * ReadUnsignedByte(value, 1));

                strCan += String.format("{0}{1}kPa-Engine Fuel Filter Differential Pressure\r\n", blanks,
                        (2 * ReadUnsignedByte(value, 2)));
                oOBDDeviceData.EngineFuelFilterDifferentialPressureKPA = (2 * ReadUnsignedByte(value, 2));

                strCan += String.format("{0}{1}kPa-Engine Oil Filter Differential Pressure\r\n", blanks,
                        (0.5 * ReadUnsignedByte(value, 3)));
                oOBDDeviceData.EngineOilFilterDifferentialPressureKPA = (0.5 * ReadUnsignedByte(value, 3));

                strCan += String.format("{0}{1}deg C-Cargo Ambient Temperature\r\n", blanks,
                        (-273 + 0.03125 * ReverseBytes16(ReadUint16(value, 4)))
                );
                oOBDDeviceData.CargoAmbientTemperatureDEGC = (-273 + 0.03125 * ReverseBytes16(ReadUint16(value, 4)));

                strCan += String.format("{0}{1} Fuel Level 2\r\n", blanks,
                        (0.4 * ReadUnsignedByte(value, 6)));
                oOBDDeviceData.FuelLevelTwo = (0.4 * ReadUnsignedByte(value, 6));
                break;
            case 65253:// 0x00FEE5:
                strCan += "Engine Hours, Revolutions\r\n";
                strCan += String.format("{0}{1}H-Engine Total Hours of Operation\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 0)) * 0.05));
                // Engine hours are 0.05 h per bit and are stored as text; total revolutions are
                // 1000 per bit.
                oOBDDeviceData.EngineHours = ("" + (ReverseBytes32(ReadUint32(value, 0)) * 0.05));

                strCan += String.format("{0}{1:0}r-Engine Total Revolutions\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 4)) * 1000.0));
                oOBDDeviceData.EngineTotalRevolutions = (ReverseBytes32(ReadUint32(value, 4)) * 1000.0);
                break;
            case 65226:// 0x00FECA:
                strCan += "(DM1)Active DTCs and lamp status information\r\n";
                strCan += J1939DtcsDecode(value, oOBDDeviceData);
                break;
            case 65248:// 0x00FEE0:
                strCan += "Vehicle Distance\r\n";
                strCan += String.format("{0}{1}km-Trip Distance\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 0)) / 8.0));
                // Trip and total distance are 0.125 km per bit: bytes 10 00 00 00 read as
                // 0x10000000, swap to 16, and 16/8 = 2 km.
                oOBDDeviceData.TripDistanceInKM = (ReverseBytes32(ReadUint32(value, 0)) / 8.0);

                strCan += String.format("{0}{1}km-Total Vehicle Distance\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 4)) / 8.0));
                oOBDDeviceData.TotalVehcileDistance = (ReverseBytes32(ReadUint32(value, 4)) / 8.0);
                break;
            case 65256:// 0x00FEE8:
                strCan += "Vehicle Direction/Speed\r\n";
                // Bearing and pitch are 1/128 degree per bit, with pitch offset by -200; altitude
                // is 0.125 m per bit with an offset of -2500.
                strCan += String.format("%1$s%2$sdeg-Compass Bearing\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 0)) / 128.0));
                strCan += String.format("%1$s%2$skm/h-Navigation-Based Vehicle Speed\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 2)) / 256.0));
                strCan += String.format("%1$s%2$sdeg-Pitch\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 4)) / 128.0
                                - 200));
                strCan += String.format("%1$s%2$sm-Altitude\r\n", blanks,
                        (ReverseBytes16(ReadUint16(value, 6)) / 8.0
                                - 2500));
                break;
            case 65257:// 0x00FEE9:
                strCan += "Fuel Consumption (Liquid)\r\n";
                strCan += String.format("{0}{1}L-Engine trip fuel\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 0)) * 0.5));
                // Fuel used is 0.5 L per bit, read from two 32-bit little-endian words.
                oOBDDeviceData.EngineTripFuel = (ReverseBytes32(ReadUint32(value, 0)) * 0.5);

                strCan += String.format("{0}{1}L-Engine total fuel used\r\n", blanks,
                        (ReverseBytes32(ReadUint32(value, 4)) * 0.5));
                oOBDDeviceData.EngineTotalFuel = (ReverseBytes32(ReadUint32(value, 4)) * 0.5);
                break;
            default:
                // Unknown PGNs end the line right after the hex dump.
                strCan += "\r\n";
                break;
        }
        // The whole PGN trace is printed in one call.
        Output_String(strCan);
    }

    /**
     * Swaps the two low bytes, turning a high-first read into little-endian order: 0x1234 becomes
     * 0x3412. Bits above the low 16 are dropped.
     */
    private static Integer ReverseBytes16(Integer value) {
        return ((value & 0xFF) << 8) | ((value & 0xFF00) >> 8);
    }

    /**
     * Swaps all four bytes. ReadUint32 returns a negative int when its first byte is 0x80 or more;
     * masking with long constants after widening keeps only the intended byte, so the result is
     * unsigned. Example: bytes FF 00 00 00 read as 0xFF000000 and come back as 255.
     */
    private static Long ReverseBytes32(Integer value) {
        return (value & 0x000000FFL) << 24 | (value & 0x0000FF00L) << 8 | (value & 0x00FF0000L) >> 8 | (value & 0xFF000000L) >> 24;
    }

    private static Long ReverseBytes64(Long value) {
        return (value & 0x00000000000000FFL) << 56 | (value & 0x000000000000FF00L) << 40 | (value & 0x0000000000FF0000L) << 24 | (value & 0x00000000FF000000L) << 8 | (value & 0x000000FF00000000L) >> 8 | (value & 0x0000FF0000000000L) >> 24 | (value & 0x00FF000000000000L) >> 40 | (value & 0xFF00000000000000L) >> 56;
    }

    // MIL--Malfunction Indicator Lamp, RSL--Red Stop Lamp, AWL--Amber Warning Lamp, PL -- Protect Lamp
    private static String J1939DtcsDecode(int[] value, OBDDeviceData oOBDDeviceData) {
        // Decodes a DM1/DM2 body: byte 0 holds four 2-bit lamp states (bits 7-6 MIL, 5-4 RSL, 3-2
        // AWL, 1-0 PL), and from byte 2 on each 4-byte group is one fault. A body shorter than 7
        // bytes returns an empty string and leaves the lamp fields untouched.
        String str = "";
        if (value.length < 7) {
            return str;
        }
        // Lamp code 0 is OFF, 1 is ON, and 2 or 3 is Unknown. Example byte 0x44: MIL 01 → ON, RSL
        // 00 → OFF, AWL 01 → ON, PL 00 → OFF.
        String[] LampStatus = {"OFF", "ON", "Unknown", "Unknown"};
        str += "              MIL: ";
        str += LampStatus[(value[0] >> 6) & 0x03] + "\r\n";
        oOBDDeviceData.MIL = LampStatus[(value[0] >> 6) & 0x03];
        str += "              RSL: ";
        str += LampStatus[(value[0] >> 4) & 0x03] + "\r\n";
        oOBDDeviceData.RSL = LampStatus[(value[0] >> 4) & 0x03];
        str += "              AWL: ";
        str += LampStatus[(value[0] >> 2) & 0x03] + "\r\n";
        oOBDDeviceData.AWL = LampStatus[(value[0] >> 2) & 0x03];
        str += "              PL: ";
        str += LampStatus[value[0] & 0x03] + "\r\n";
        oOBDDeviceData.PL = LampStatus[value[0] & 0x03];
        // The number of faults is (length-2)/4 rounded down, so an 8-byte body holds one fault,
        // and a 10-byte body still holds one.
        for (int i = 0; i < (value.length - 2) / 4; i++) {
            str += String.format("              DTC%1$s:\r\n", i);
            // SPN is 19 bits: the top 3 bits of the group's third byte, above its second and first
            // bytes. Group 64 00 03 01 gives SPN 0x64 = 100, FMI 3 from the low 5 bits of the
            // third byte, and occurrence count 1 from the low 7 bits of the fourth. Faults go only
            // to the trace.
            Integer SPN = value[2 + 4 * i + 2] >> 5;
            SPN = (SPN << 8) + value[2 + 4 * i + 1];
            SPN = (SPN << 8) + value[2 + 4 * i];
            Byte FMI = (byte) (value[2 + 4 * i + 2] & 0x1f);
            Byte OC = (byte) (value[2 + 4 * i + 3] & 0x7f);
            str += String.format("                  SPN: %1$s\r\n", SPN);
            str += String.format("                  FMI: %1$s\r\n", FMI);
            str += String.format("                  OC: %1$s\r\n", OC);
        }
        return str;
    }

    /**
     * Reads four values high byte first, e.g. 12 34 56 78 gives 0x12345678. If fewer than four
     * values remain from pos, it returns 0. A first value of 0x80 or more gives a negative int,
     * which ReverseBytes32 masks back to unsigned.
     */
    private static Integer ReadUint32(int[] dat, int pos) {

        Integer val = 0;
        if (pos + 4 > dat.length)
            return 0;

        for (int i = 0; i < 4; i++)
            val = (val << 8) + dat[pos + i];
        return val;

    }

    /**
     * Returns the value at pos, or 0 when pos is past the end, so callers reading beyond a short
     * payload see 0 instead of an exception.
     */
    private static int ReadUnsignedByte(int[] dat, int pos) {
        if (pos + 1 > dat.length)
            return 0;

        return dat[pos];
    }

    /**
     * Reads two values high byte first, giving 0 when fewer than two remain.
     */
    private static Integer ReadUint16(int[] dat, int pos) {
        Integer val = 0;
        if (pos + 2 > dat.length)
            return 0;

        for (int i = 0; i < 2; i++)
            val = (val << 8) + dat[pos + i];
        return val;
    }

    /**
     * Driver-behaviour flags: the hex value is parsed, and each set bit i prints infoBehavior[i];
     * a zero value prints nothing. Example "05" sets bits 0 and 2, rapid acceleration and harsh
     * course. Parsing with Integer.parseInt before narrowing lets values up to FF through, and
     * only the low 8 bits are checked.
     */
    private static void HdbDecodeFromString(String str) {
        byte hdb = (byte) Integer.parseInt(str, 16);
        if (hdb == 0) {
            return;
        }
        Output_String("    Driver Behavior:\r\n");
        String[] infoBehavior = {"Rapid acceleration", "Rough braking", "Harsh course", "No warmup", "Long idle", "Fatigue driving", "Rough terrain", "High RPM"};
        for (int i = 0; i < 8; i++) {
            Integer bitMask = 1 << i;
            if ((hdb & bitMask) != 0) {
                String strHdb = String.format("            [Bit%1$s]-%2$s\r\n", i, infoBehavior[i]);
                Output_String(strHdb);
            }
        }
    }

    /**
     * Stores the fuel text as received; the key's numeric suffix, the algorithm id, appears only
     * in the trace.
     */
    private static void FulDecodeFromString(String str, int id, OBDDeviceData oOBDDeviceData) {
        String strFul = String.format("    Fuel consumption: Algorithm[{0}]{1}\r\n", id, str);
        Output_String(strFul);
        oOBDDeviceData.FuelConsumption = str;
    }

    private static void OalDecodeFromString(String str) {
        if (str.length() % 2 != 0) {
            return;
        }
        Output_String("    OBDII Alarm:\r\n");
        byte[] obdalarm = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            obdalarm[i] = (byte) Integer.parseInt(str.substring(2 * i, (2 * i) + 2), 16);
        }
    }

    /**
     * Turns the OBD hex string into values 0 to 255 and walks them as OBD-II items; an odd length
     * is ignored.
     */
    private static void ObdDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        if (str.length() % 2 != 0) {
            return;
        }
        Output_String("    OBDII:\r\n");
        int[] obddata = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {

            obddata[i] = Integer.parseInt(str.substring(2 * i, (2 * i) + 2), 16);
        }
        ObdDataDecode(obddata, oOBDDeviceData);
    }

    /**
     * The high nibble of each item's header counts the whole item, header included. Items shorter
     * than 3, longer than 8 or running past the end are skipped. Service 1 and 2 items carry a PID
     * and len-2 data bytes, service 3 items carry len-1 bytes of trouble codes, and other services
     * are stepped over. Example header 0x41: four bytes, service 1, so a PID byte and two data
     * bytes follow.
     */
    private static void ObdDataDecode(int[] obddata, OBDDeviceData oOBDDeviceData) {
        int pos = 0;
        while (pos < obddata.length) {
            // high nibble is the item length, low nibble the service
            int len = (obddata[pos] >> 4) & 0x0f;
            if (len + pos > obddata.length || len < 3 || len > 8) {
                // A header with length 0 would never advance the walk, so the step is at least one
                // byte.
                pos += Math.max(len, 1);
                continue;
            }
            int service = obddata[pos] & 0x0f;
            switch (service) {
                case 1:
                case 2:
                    int pid = obddata[pos + 1];
                    int[] pidValue = new int[len - 2];
                    System.arraycopy(obddata, pos + 2, pidValue, 0, pidValue.length);
                    ObdService0102Decode(pidValue, service, pid, oOBDDeviceData);
                    break;
                case 3:
                    int[] Value = new int[len - 1];
                    System.arraycopy(obddata, pos + 1, Value, 0, Value.length);
                    ObdService03Decode(Value);
                    break;
            }
            pos += len;
        }
    }

    /**
     * Formats service 3 trouble codes, into the trace only. Codes are byte pairs; with an odd byte
     * count the first byte is skipped so the pairs line up, and all-zero pairs are dropped. The
     * top two bits of the first byte choose P, C, B or U; the other six bits and the second byte
     * print as four hex digits. So 01 33 gives P0133 and 41 23 gives C0123, joined with '/'.
     */
    private static void ObdService03Decode(int[] value) {
        int offset = value.length % 2 != 0 ? 1 : 0;
        String strDtcs = "";
        String[] dtcChars = {"P", "C", "B", "U"};
        for (int i = 0; i < value.length / 2; i++) {
            int dtcA = value[2 * i + offset];
            int dtcB = value[2 * i + offset + 1];
            if (dtcA != 0 || dtcB != 0) {
                strDtcs += String.format("%1$s%2$02X%3$02X/", dtcChars[(dtcA >> 6) & 0x03], dtcA & 0x3f, dtcB);
            }
        }
        // Drops the trailing '/'; Math.max stops an empty list from cutting at -1.
        strDtcs = strDtcs.substring(0, Math.max(strDtcs.length() - 1, 0));
        strDtcs = String.format("        [03]: %1$s\r\n", strDtcs);
        Output_String(strDtcs);
    }

    /**
     * Decodes one mode 1 or 2 PID. Each known PID checks for its exact data length and returns
     * without any output on a mismatch. Only PIDs 0x05, 0x0C and 0x0D write to the record; the
     * rest go to the trace, and unknown PIDs print a hex dump.
     */
    private static void ObdService0102Decode(int[] value, int service, int pid, OBDDeviceData oOBDDeviceData) {

        String str;
        switch (pid) {
            case 0x01:
                if (value.length != 4) {
                    return;
                }
                // PID 0x01: the low 7 bits of byte 0 are the fault count and bit 7 is the lamp;
                // bytes 1-3 are support and readiness flags, shown as YES/NO per bit.
                str = String.format("        [%1$02X][%2$02X]: DTC_CNT: %3$s, MIL: %4$s\r\n", service, pid, value[0] & 0x7f, (value[0] & 0x80) != 0 ? "ON" : "OFF");
                str += String.format("                  MIS_SUP:%1$s, FUEL_SUP: %2$s, CCM_SUP: %3$s, MIS_RDY: %4$s, FUEL_RDY: %5$s, CCM_RDY: %6$s\r\n", (value[1] & 0x01) != 0 ? "YES" : "NO", (value[1] & 0x02) != 0 ? "YES" : "NO", (value[1] & 0x04) != 0 ? "YES" : "NO", (value[1] & 0x10) != 0 ? "YES" : "NO", (value[1] & 0x20) != 0 ? "YES" : "NO", (value[1] & 0x40) != 0 ? "YES" : "NO");
                str += String.format("                  CAT_SUP: %1$s, HCAT_SUP: %2$s, EVAP_SUP: %3$s, AIR_SUP: %4$s, ACRF_SUP: %5$s, O2S_SUP: %6$s, HTR_SUP: %7$s, EGR_SUP: %8$s\r\n", (value[2] & 0x01) != 0 ? "YES" : "NO", (value[2] & 0x02) != 0 ? "YES" : "NO", (value[2] & 0x04) != 0 ? "YES" : "NO", (value[2] & 0x08) != 0 ? "YES" : "NO", (value[2] & 0x10) != 0 ? "YES" : "NO", (value[2] & 0x20) != 0 ? "YES" : "NO", (value[2] & 0x40) != 0 ? "YES" : "NO", (value[2] & 0x80) != 0 ? "YES" : "NO");
                str += String.format("                  CAT_RDY: %1$s, HCAT_RDY: %2$s, EVAP_RDY: %3$s, AIR_RDY: %4$s, ACRF_RDY: %5$s, O2S_RDY: %6$s, HTR_RDY: %7$s, EGR_RDY: %8$s\r\n", (value[3] & 0x01) != 0 ? "YES" : "NO", (value[3] & 0x02) != 0 ? "YES" : "NO", (value[3] & 0x04) != 0 ? "YES" : "NO", (value[3] & 0x08) != 0 ? "YES" : "NO", (value[3] & 0x10) != 0 ? "YES" : "NO", (value[3] & 0x20) != 0 ? "YES" : "NO", (value[3] & 0x40) != 0 ? "YES" : "NO", (value[3] & 0x80) != 0 ? "YES" : "NO");
                break;
            case 0x04: {
                if (value.length != 1) {
                    return;
                }
                // Percentages here scale 0-255 to 0-100: 255 gives 100.00 and 128 gives 50.20.
                double clv = value[0] * 100.0 / 255;
                str = String.format("        [%1$02X][%2$02X]: %3$.2f Calculated LOAD Value\r\n", service, pid, clv);
                break;
            }
            case 0x05: {
                if (value.length != 1) {
                    return;
                }
                Integer ect = value[0];
                ect -= 40;
                str = String.format("        [{0:X2}][{1:X2}]: {2}Celsius-Engine Coolant Temperature\r\n", service, pid, ect);
                // Coolant is the byte minus 40, stored as integer text: 0x6C gives "68".
                oOBDDeviceData.EngineCoolantTemperature = ect.toString();
                break;
            }
            case 0x06:
                if (value.length == 1) {
                    // Fuel trims map 128 to 0 % via (A-128)/128×100, so 0 gives -100 % and 160
                    // gives 25 %.
                    str = String.format("        [%1$02X][%2$02X]: Bank1:%3$.2f%% Short Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [%1$02X][%2$02X]: Bank1:%3$.2f%%,Bank3:%4$.2f Short Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0, (value[1] - 128.0) / 128 * 100.0);
                } else {
                    return;
                }
                break;
            case 0x07:

                if (value.length == 1) {
                    str = String.format("        [%1$02X][%2$02X]: Bank1:%3$.2f%% Long Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [%1$02X][%2$02X]: Bank1:%3$.2f%%,Bank3:%4$.2f Long Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0, (value[1] - 128.0) / 128 * 100.0);
                } else {
                    return;
                }
                break;
            case 0x08:
                if (value.length == 1) {
                    str = String.format("        [%1$02X][%2$02X]: Bank2:%3$.2f%% Short Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [%1$02X][%2$02X]: Bank2:%3$.2f%%,Bank4:%4$.2f Short Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0, (value[1] - 128.0) / 128 * 100.0);
                } else {
                    return;
                }
                break;
            case 0x09:
                if (value.length == 1) {
                    str = String.format("        [%1$02X][%2$02X]: Bank2:%3$.2f%% Long Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [%1$02X][%2$02X]: Bank2:%3$.2f%%,Bank4:%4$.2f Long Term Fuel Trim\r\n", service, pid, (value[0] - 128.0) / 128 * 100.0, (value[1] - 128.0) / 128 * 100.0);
                } else {
                    return;
                }
                break;
            case 0x0a: {
                if (value.length != 1) {
                    return;
                }
                str = String.format("        [%1$02X][%2$02X]: %3$skPa-Fuel Rail Pressure\r\n", service, pid, (value[0] * 3));
                break;
            }
            case 0x0b:
                if (value.length != 1) {
                    return;
                }
                str = String.format("        [%1$02X][%2$02X]: %3$skPa-Intake Manifold Absolute Pressure\r\n", service, pid, value[0]);
                break;
            case 0x0c: {
                if (value.length != 2) {
                    return;
                }
                // RPM is (A×256+B)/4: bytes 0F A0 give 4000/4 = 1000 rpm, stored as "1000.0".
                Double rpm = (value[0] * 0x100 + value[1]) / 4.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F}rpm-Engine RPM\r\n", service, pid, rpm);
                oOBDDeviceData.EngineRPM = rpm.toString();
                break;
            }
            case 0x0d: {
                if (value.length != 1) {
                    return;
                }
                int speed = value[0];
                str = String.format("        [{0:X2}][{1:X2}]: {2}km/h-Vehicle Speed\r\n", service, pid, speed);
                // Speed in km/h is the raw byte, stored as a number.
                oOBDDeviceData.VehicleSpeedKmPerHours = speed;
                break;
            }
            case 0x0e:
                if (value.length != 1) {
                    return;
                }
                // Timing advance is (A-128)/2 degrees, so 148 gives 10.00.
                str = String.format("        [%1$02X][%2$02X]: %3$.2fdegree-Ignition Timing Advance for #1 Cylinder\r\n", service, pid, (value[0] - 128.0) / 2.0);
                break;
            case 0x0f: {
                if (value.length != 1) {
                    return;
                }
                int iat = value[0];
                iat -= 40;
                str = String.format("        [%1$02X][%2$02X]: %3$sCelsius-Intake Air Temperature\r\n", service, pid, iat);
                break;
            }
            case 0x10: {
                if (value.length != 2) {
                    return;
                }
                // Mass air flow is the two bytes high first, divided by 100 g/s: 01 F4 gives
                // 500/100 = 5.00.
                double maf = (value[0] * 0x100 + value[1]) / 100.0;
                str = String.format("        [%1$02X][%2$02X]: %3$.2fg/s-Air Flow Rate from Mass Air Flow Sensor\r\n", service, pid, maf);
                break;
            }
            case 0x11: {
                if (value.length != 1) {
                    return;
                }
                double position = value[0] * 100.0 / 255;
                str = String.format("        [%1$02X][%2$02X]: %3$.2f Absolute Throttle Position\r\n", service, pid, position);
                break;
            }
            case 0x21: {
                if (value.length != 2) {
                    return;
                }
                // Distance with the lamp on is 256×A+B km.
                int distance = 256 * value[0] + value[1];
                str = String.format("        [%1$02X][%2$02X]: %3$skm-Distance Travelled While MIL is Activated\r\n", service, pid, distance);
                break;
            }
            case 0x2f: {
                if (value.length != 1) {
                    return;
                }
                double percent = value[0] * 100.0 / 255;
                str = String.format("        [%1$02X][%2$02X]: %3$.2f Fuel level\r\n", service, pid, percent);
                break;
            }
            case 0x31: {
                if (value.length != 2) {
                    return;
                }
                int distance = 256 * value[0] + value[1];
                str = String.format("        [%1$02X][%2$02X]: %3$skm-Distance traveled since codes cleared\r\n", service, pid, distance);
                break;
            }
            default:
                String hex = "";
                for (int i = 0; i < value.length; i++) {
                    hex += String.format("%02X ", value[i]);
                }
                str = String.format("        [%1$02X][%2$02X]: %3$s\r\n", service, pid, hex);
                break;
        }
        Output_String(str);


    }

    public static void AppendAllText(String fullPro, String string) {

        System.out.println("writing ignored!! "+fullPro);
    }

    /**
     * Geo-fence words in the form "status;alarm", in hex. Each word prints as 32 bits in two rows
     * of 16, I/O for status and Y/N for alarm. Nothing is stored on the record, and any other part
     * count is ignored.
     */
    private static void GfsDecodeFromString(String str) {
        String TabChars = "    ";
        String[] gfs = str.split(";");
        if (gfs.length != 2) {
            return;
        }
        Output_String(TabChars + "Geo-fence:\r\n");
        TabChars = TabChars + TabChars;
        // Parsed as a long and then narrowed, so eight hex digits with the top bit set, such as
        // FFFFFFFF, still fit; Integer.parseInt would throw on them.
        Integer iStatus = (int) Long.parseLong(gfs[0], 16);
        Integer iAlarm = (int) Long.parseLong(gfs[1], 16);
        Output_String(TabChars + "Status:\r\n");
        Output_String("            ");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("%1$s:%2$s, ", iStr, (iStatus & bitMask) != 0 ? "I" : "O");
            Output_String(strStatus);
        }
        Output_String("\r\n");
        Output_String("            ");
        for (int i = 16; i < 32; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("%1$s:%2$s, ", iStr, (iStatus & bitMask) != 0 ? "I" : "O");
            Output_String(strStatus);
        }
        Output_String("\r\n");
        Output_String(TabChars + "Alarm:\r\n");
        Output_String("            ");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("%1$s:%2$s, ", iStr, (iAlarm & bitMask) != 0 ? "Y" : "N");
            Output_String(strAlarm);
        }
        Output_String("\r\n");
        Output_String("            ");
        for (int i = 16; i < 32; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("%1$s:%2$s, ", iStr, (iAlarm & bitMask) != 0 ? "Y" : "N");
            Output_String(strAlarm);
        }
        Output_String("\r\n");
    }

    /**
     * Analog readings come as "index;value" pairs, and an odd number of parts is rejected. A pair
     * is used only if its index text equals its position: "0;12.50;1;30.00" gives car battery
     * 12.50 and device temperature 30.00, while "1;12.50" at position 0 is skipped. Values are
     * stored as text.
     */
    private static void AdcDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String TabChars = "    ";
        String[] adc = str.split(";");
        if (adc.length % 2 != 0) {
            return;
        }
        Output_String(TabChars + "Analog value:\r\n");
        TabChars = TabChars + TabChars;
        String[] infoAdc = {"Car Battery", "Device Temp.", "Inner Battery", "Input voltage"};
        String[] infoUnit = {"(V)", "(Celsius)", "(V)", "(V)"};
        for (Integer i = 0; i < adc.length / 2; i++) {
            if (i.toString().equals(adc[2 * i])) {
                String strAdc = String.format("%1$s%2$s: %3$s{3}-{4}\r\n", TabChars, i, adc[2 * i + 1], infoUnit[i], i < infoAdc.length ? infoAdc[i] : "Unknow");
                Output_String(strAdc);
                // Positions 0 to 3 map to the four analog fields in infoAdc order.
                switch (infoAdc[i]) {
                    case "Car Battery":
                        oOBDDeviceData.CarBatteryInVolts = adc[2 * i + 1];
                        break;
                    case "Device Temp.":
                        oOBDDeviceData.DeviceTemp = adc[2 * i + 1];
                        break;
                    case "Inner Battery":
                        oOBDDeviceData.InnerBatteryInVolts = adc[2 * i + 1];
                        break;
                    case "Input voltage":
                        oOBDDeviceData.InputVoltage = adc[2 * i + 1];
                        break;
                }
            }
        }
    }

    /**
     * Stores the mileage text, in metres, as received.
     */
    private static void MgrDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        Output_String(String.format("    Mileage: %1$s(meters)\r\n", str));
        oOBDDeviceData.MileageInMeters = str;
    }

    /**
     * Status and alarm words in the form "status;alarm", in hex, and any other part count is
     * ignored. All 16 status bits are stored as booleans, each named by its infoStatus entry, so
     * every call sets every status field to true or false; the alarm bits are only traced. Example
     * status "0042": bits 1 and 6 are set, so Moving and ACC are true and the rest are false.
     */
    private static void SttDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String TabChars = "    ";
        String[] stt = str.split(";");
        if (stt.length != 2) {

            return;
        }
        Output_String(TabChars + "STT:\r\n");
        TabChars = TabChars + TabChars;
        Integer iStatus = Integer.parseInt(stt[0], 16);
        Integer iAlarm = Integer.parseInt(stt[1], 16);
        String[] infoStatus = {"Power cut", "Moving", "Over speed", "Jamming", "Geo-fence alarming", "Immobolizer",
                "ACC", "Input high level", "Input mid level", "Engine", "Panic", "OBD alarm",
                "Course rapid change", "Speed rapid change", "Roaming", "Inter roaming"};
        String[] infoAlarm = {"Power cut", "Moved", "Over speed", "Jamming", "Geo-fence", "Towing", "Reserved",
                "Input low", "Input high", "Reserved", "Panic", "OBD", "Reserved", "Reserved", "Accident",
                "Battery low"};
        Output_String(TabChars + "Status:\r\n");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("            [Bit%1$s]:%2$s-%3$s\r\n", iStr, (iStatus & bitMask) != 0 ? 1 : 0, infoStatus[i]);
            Output_String(strStatus);
            // The switch keys off the label text, so renaming an infoStatus entry without renaming
            // its case stops that field from updating.
            switch (infoStatus[i]) {
                case "Power cut":
                    oOBDDeviceData.StatusPowerCut = ((iStatus & bitMask) != 0);
                    break;
                case "Moving":
                    oOBDDeviceData.StatusMoving = ((iStatus & bitMask) != 0);
                    break;
                case "Over speed":
                    oOBDDeviceData.StatusOverSpeed = ((iStatus & bitMask) != 0);
                    break;
                case "Jamming":
                    oOBDDeviceData.StatusJamming = ((iStatus & bitMask) != 0);
                    break;
                case "Geo-fence alarming":
                    oOBDDeviceData.StatusGeoFenceAlarming = ((iStatus & bitMask) != 0);
                    break;
                case "Immobolizer":
                    oOBDDeviceData.StatusImmobolizer = ((iStatus & bitMask) != 0);
                    break;
                case "ACC":
                    oOBDDeviceData.StatusACC = ((iStatus & bitMask) != 0);
                    break;
                case "Input high level":
                    oOBDDeviceData.StatusInputHighLevel = ((iStatus & bitMask) != 0);
                    break;
                case "Input mid level":
                    oOBDDeviceData.StatusInputMidLevel = ((iStatus & bitMask) != 0);
                    break;
                case "Engine":
                    oOBDDeviceData.StatusEngine = ((iStatus & bitMask) != 0);
                    break;
                case "Panic":
                    oOBDDeviceData.StatusPanic = ((iStatus & bitMask) != 0);
                    break;
                case "OBD alarm":
                    oOBDDeviceData.StatusOBDAlarm = ((iStatus & bitMask) != 0);
                    break;
                case "Course rapid change":
                    oOBDDeviceData.StatusCourseRapidChange = ((iStatus & bitMask) != 0);
                    break;
                case "Speed rapid change":
                    oOBDDeviceData.StatusSpeedRapidChange = ((iStatus & bitMask) != 0);
                    break;
                case "Roaming":
                    oOBDDeviceData.StatusRoaming = ((iStatus & bitMask) != 0);
                    break;
                case "Inter roaming":
                    oOBDDeviceData.StatusInterRoaming = ((iStatus & bitMask) != 0);
                    break;
            }
        }
        Output_String(TabChars + "Alarm:\r\n");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("            [Bit%1$s]:%2$s-%3$s\r\n", iStr, (iAlarm & bitMask) != 0 ? 1 : 0, infoAlarm[i]);
            Output_String(strAlarm);
        }
    }

    /**
     * Cell data: MCC and MNC, then triples of LAC, CID and signal strength. Fewer than five parts
     * is ignored; (parts-2)/3 cells are printed, at most 7, so 8 parts print two cells. Nothing is
     * stored on the record.
     */
    private static void LbsDecodeFromString(String str) {
        String TabChars = "    ";
        String[] lbs = str.split(";");
        if (lbs.length < 5) {
            return;
        }
        Output_String(TabChars + "LBS:\r\n");
        TabChars += TabChars;
        Output_String(String.format("%1$sMCC: %2$s(dec), MNC: %3$s(dec)\r\n",
                TabChars, lbs[0], lbs[1]));
        int stations = (lbs.length - 2) / 3;
        for (int i = 0; i < stations && i < 7; i++) {
            Output_String(String.format("%1$sCell%2$s: LAC: %3$s(hex), CID: %4$s(hex), dbm: -%5$s\r\n", TabChars, i, lbs[3 * i + 2],
                    lbs[3 * i + 3], lbs[3 * i + 4]));
        }
    }

    /**
     * GPS field in the form "fix;lat;lon;speed;course;hdop". Exactly six parts are required;
     * otherwise the record gets no position, and DecodeTextAndSave fills it from the previous
     * record. Hemisphere letters become signs: "N49.1" → "49.1" and "W122.7" → "-122.7", and only
     * S and W give a minus. Fix "3" is 3D, "2" is 2D, and anything else is No fixed.
     */
    private static void GpsDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String TabChars = "    ";
        String[] gps = str.split(";");
        if (gps.length != 6) {
            return;
        }
        Output_String(TabChars + "GPS:\r\n");
        TabChars = TabChars + TabChars;
        Output_String(String.format("%1$sStatus: %2$s\r\n", TabChars, gps[0].equals("3") ? "3D" : gps[0].equals("2") ? "2D" : "No fixed"));
        Output_String(String.format("%1$sLatitude: %2$s%3$s\r\n", TabChars, gps[1].substring(0, 1).equals("S") ? "-" : "", gps[1].substring(1)));
        Output_String(String.format("%1$sLongitude: %2$s%3$s\r\n", TabChars, gps[2].substring(0, 1).equals("W") ? "-" : "", gps[2].substring(1)));
        Output_String(String.format("%1$sSpeed: %2$s\r\n", TabChars, gps[3]));
        Output_String(String.format("%1$sCourse: %2$s\r\n", TabChars, gps[4]));
        Output_String(String.format("%1$sHDOP: %2$s\r\n", TabChars, gps[5]));
        oOBDDeviceData.GPSStatus = gps[0].equals("3") ? "3D" : gps[0].equals("2") ? "2D" : "No fixed";
        oOBDDeviceData.GPSLatitude = (gps[1].substring(0, 1).equals("S") ? "-" : "") + gps[1].substring(1);
        oOBDDeviceData.GPSLongitude = (gps[2].substring(0, 1).equals("W") ? "-" : "") + gps[2].substring(1);
        // An empty speed is stored as 0. A decimal speed such as "12.5" makes parseInt throw,
        // which ends field decoding for this frame through TextFrameDecode's catch.
        oOBDDeviceData.GPSSpeed = gps[3].isEmpty() ? 0 : Integer.parseInt(gps[3]);
        oOBDDeviceData.GPSCourse = gps[4];
        oOBDDeviceData.GPSHDOP = gps[5];
    }

    // The time stamp is hhmmssDDMMYY; Date takes years since 1900 and zero-based months
    private static Date GetDateTimeFromString(String str) {
        Date dt = new Date();
        try {
            // Characters 10-11 plus 100 give years since 1900, so two-digit years land in
            // 2000-2099. Characters 8-9 minus 1 give the zero-based month, followed by day, hour,
            // minute and second. The deprecated constructor uses the default time zone, and a
            // parse failure falls back to a fixed value built by the same constructor.
            dt = new Date((Integer.parseInt(str.substring(10, 12)) + 100),
                    Integer.parseInt(str.substring(8, 10)) - 1, Integer.parseInt(str.substring(6, 8)),
                    Integer.parseInt(str.substring(0, 2)), Integer.parseInt(str.substring(2, 4)),
                    Integer.parseInt(str.substring(4, 6)));
        } catch (Exception e) {
            dt = new Date(2000, 1, 1, 0, 0, 0);
        }
        return dt;
    }

    /**
     * Byte-level frame check: the span must begin with *TS01 and end with '#'. Every byte between
     * the header and the end must lie between space and 0x7F and must not be '*'; bytes above 0x7F
     * are negative as Java bytes and fail the space test. A '*' inside rejects the candidate, and
     * the scanner later tries again from that '*'.
     */
    private static boolean TextFrameFormatCheck(byte[] buffer, int first, int end) {
        String protocolVer = String.format("%02d", ProtocolVersion);
        String frameFirst = String.format("*TS%1$s", protocolVer);
        for (int i = 0; i < frameFirst.length(); i++) {
            if (buffer[first + i] != frameFirst.toCharArray()[i]) {
                return false;
            }
        }
        if (buffer[end] != txtEndChar) {
            return false;
        }
        for (int i = first + frameFirst.length(); i < end; i++) {
            if (buffer[i] < ' ' || buffer[i] > 127 || buffer[i] == txtStartChar) {
                return false;
            }
        }
        return true;
    }

    /**
     * All trace output goes to standard output; a caller's "\r\n" plus println's own line end
     * leaves a blank line after each entry.
     */
    private static void Output_String(String value) {
        System.out.println(value);
    }

    /**
     * Finds the first '#'-separated frame that contains key, removes every occurrence of key from
     * it, and returns its fourth comma field: for "*TS01,ID,TIME,APN:web" that is "web". A
     * matching frame with fewer than four fields throws, and DecodeTextAndSave's catch handles it;
     * no match returns "NoSIM".
     */
    private static String GetCode(String data, String key) {
        String[] frames = data.split("#");

        for (String frame : frames) {
            if (frame.contains(key)) {
                return frame.replace(key, "").split(",")[3];
            }
        }
        return "NoSIM";
    }
    
    
    /**
     * Decodes one sample frame into a fresh record, then prints the classpath, a sample string and
     * the resulting record.
     */
    public static void main (String args[]) {

        String odbText = "*TS01,861107033601593,051913170919,GPS:3;N49.177049;W122.723174;0;0;1.19,STT:C242;0,MGR:709596933,ADC:0;13.98;1;55.64;2;4.10,CAN:0B00F004407D83C31200F4830B00FEC1CAC39404FFFFFFFF0B00FEE01DE92E001DE92E000B00FEEE6C3B962AFFFF3AFF0B00FEE56AA80100FFFFFFFF0B00FEE8402E0000FFFFA94F0B00FEE9BAED0300BAED03000B00F003D1000AFFFFFF5FFF0B00FEEFA7FFFF49FFFFFFFA0B00FEF6FF004D32FFFFFFFF0B00FEF7FFFFFFFF1901FFFF0B00FEFCFFA4FFFFFFFFFFFF,EGT:19350812,EVT:1#";
        String odbText2 = "*TS01,861107033601593,051913170919,GPS:3;N49.177049;W122.723174;0;0;1.19,STT:C242;0,MGR:709596933,ADC:0;13.98;1;55.64;2;4.10,CAN:0B00F004407D83C31200F4830B00FEC1CAC39404FFFFFFFF0B00FEE01DE92E001DE92E000B00FEEE6C3B962AFFFF3AFF0B00FEE56AA80100FFFFFFFF0B00FEE8402E0000FFFFA94F0B00FEE9BAED0300BAED03000B00F003D1000AFFFFFF5FFF0B00FEEFA7FFFF49FFFFFFFA0B00FEF6FF004D32FFFFFFFF0B00FEF7FFFFFFFF1901FFFF0B00FEFCFFA4FFFFFFFFFFFF,EGT:19350812,EVT:1#";
        String vn3 = "*TS01,861107033606360,054327280619,GPS:3;N45.696322;W120.823610;38;58;1.47,STT:C242;0,MGR:190514427,ADC:0;14.20;1;44.13;2;4.07,CAN:0B00F004F19E9ED12900FF9E0B00FEFCFFCFFFFFFFFFFFFF0B00FEE599AA0600AF1018000B00FEC1F3FBE010F3FBE0100B00FEEE8357202FFFFF4BFF,EGT:10479639,EVT:1#";
        String coded = "*TS01,861107033606360,054327280619,CAN:0B00F00448E1E05A2F00F4E00B00FEC18EC65C0FFFFFFFFF0B00FEE0B60C9D00B60C9D000B00FEEE844D802FFFFF55FF0B00FEE5F7B205002E5614000B00FEE95524050074360E000B00F003DD0000FFFFFF00FF0B00FEEFC1FFFF54FFFFFFFA0B00FEF6FF305463FF8943FF0B00FEF7FFFFFFFF1D011D010B00FEFCFF77FFFFFFFFFFFF,EGT:25371098,EVT:1#";
        String newCode = "*TS01,861107034211905,043806261119,CAN:0B00F004607D87DA15000F880B00FEC129EA9303FFFFFFFF0B00FEE097E80700F7A224000B00FEEE4EFF5027FFFFFFFF0B00FEE5693A010097C504000B00FEE8FFFFFFFFFFFF9E4D0B00FEE9CAE70000AE2604000B00F003D10015FFFF4F5E800B00FEEFFFFEFF450F7DEFFA0B00FEF6FF033AFFFFFFFFFF0B00FEF7FFFFFFFF1501FFFF0B00FEFCFFFFFFFFFFFFFFFF#";
        String longstr= "*TS01,861107034211905,043806261119,CAN:0B00F00448E1E05A2F00F4E00B00FEC18EC65C0FFFFFFFFF0B00FEE0B60C9D00B60C9D000B00FEEE844D802FFFFF55FF0B00FEE5F7B205002E5614000B00FEE95524050074360E000B00F003DD0000FFFFFF00FF0B00FEEFC1FFFF54FFFFFFFA0B00FEF6FF305463FF8943FF0B00FEF7FFFFFFFF1D011D010B00FEFCFF77FFFFFFFFFFFF,EGT:25371098,EVT:1#";

          System.out.println(System.getProperty("java.class.path"));

        Decoder decoder =  new Decoder();
        OBDDeviceData data = decoder.DecodeTextAndSave(longstr, new OBDDeviceData());

        System.out.println(" ============== output ================");
        System.out.println(coded);
        System.out.println(data);
    }

}
