/*
 * Tests the decoder on text frames of the form "*TS01,<id>,<time>,<fields>#", checking decoded
 * records, carried-over state and printed traces. Before any test runs, a local HTTP server is
 * started that answers location lookups, and its URL is stored in the bing.url system property; it
 * is stopped after all tests. Trace swaps System.out for a buffer so tests can assert on what the
 * decoder prints, then restores it. DecodeTextAndSave is chained by passing each returned record
 * in as the previous record of the next call.
 */
package pririZa;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dal.tables.OBDDeviceData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DecoderTest {

    /**
     * A CAN field whose decoded engine values and distance are checked in
     * CanFieldFillsTheJ1939FieldsAndLamps.
     */
    static final String MainCan = "CAN:0B00F00448E1E05A2F00F4E00B00FEC18EC65C0FFFFFFFFF0B00FEE0B60C9D00B60C9D000B00FEEE844D802FFFFF55FF0B00FEE5F7B205002E5614000B00FEE95524050074360E000B00F003DD0000FFFFFF00FF0B00FEEFC1FFFF54FFFFFFFA0B00FEF6FF305463FF8943FF0B00FEF7FFFFFFFF1D011D010B00FEFCFF77FFFFFFFFFFFF";
    static HttpServer Bing;

    // a Bing-shaped answer: an address for N49.177049 W122.723174, no resource elsewhere
    @BeforeAll
    static void StartBing() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        Bing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        Bing.createContext("/REST/v1/Locations/", exchange -> {
            // Only a path ending in this coordinate pair gets a resource, with south and west
            // written as negative numbers; any other position gets an empty resources array, which
            // the tests expect to leave the address fields null.
            String resources = exchange.getRequestURI().getPath().endsWith("/49.177049,-122.723174")
                    ? "{\"address\":{\"formattedAddress\":\"King George Blvd, Surrey, BC V3W, Canada\",\"locality\":\"Surrey\",\"adminDistrict\":\"BC\",\"countryRegion\":\"Canada\",\"postalCode\":\"V3W\"}}" : "";
            byte[] body = ("{\"resourceSets\":[{\"resources\":[" + resources + "]}]}").getBytes();
            // The exact body length must be sent before the body is written, so the response is
            // sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Bing.start();
        // The port is known only once the server is bound, so the URL is built here; it ends in a
        // slash so coordinates can follow.
        System.setProperty("bing.url", "http://localhost:" + Bing.getAddress().getPort() + "/REST/v1/Locations/");
    }

    @AfterAll
    static void StopBing() {
        // A delay of 0 stops the server without waiting for open exchanges.
        Bing.stop(0);
    }

    static String Frame(String fields) {
        // Each frame carries the same device id and time; the tests add the field list and the
        // closing '#'.
        return "*TS01,861107033601593,051913170919," + fields + "#";
    }

    // what the decoder prints while it runs
    static String Trace(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Autoflush pushes every print into the buffer before toString reads it.
        System.setOut(new PrintStream(trace, true));
        try {
            run.run();
        } finally {
            // Restoring in finally keeps later tests' output visible even when the run throws.
            System.setOut(out);
        }
        return trace.toString();
    }

    // decodes the text into records and returns the trace
    static String Trace(String text, List<OBDDeviceData> records) {
        // Decoding happens inside the runnable so that its prints are captured.
        return Trace(() -> records.addAll(Decoder.DecodeUsingText(text)));
    }

    static OBDDeviceData Decode(String fields) {
        List<OBDDeviceData> records = Decoder.DecodeUsingText(Frame(fields));
        // A frame with one header must give exactly one record.
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    void MainPrintsTheDecodedRecord() {
        String[] lines = Trace(() -> Decoder.main(new String[0])).trim().split("\n");
        // The third line from the end names the output, and the last line holds the record as
        // JSON.
        assertTrue(lines[lines.length - 3].contains("output"));
        JsonObject record = JsonParser.parseString(lines[lines.length - 1]).getAsJsonObject();
        assertEquals("861107034211905", record.get("DeviceId").getAsString());
        assertEquals(1515.25, record.get("RPMEngineSpeed").getAsDouble());
        assertEquals("18674.75", record.get("EngineHours").getAsString());
    }

    @Test
    void DecodeTextAndSaveTracksOneDevice() {
        Decoder decoder = new Decoder();
        // Three frames that carry only settings are decoded together from an empty record; the
        // result becomes the previous record of the next call.
        OBDDeviceData replies = decoder.DecodeTextAndSave(Frame("APN:internet.ca") + Frame("CID:8901260") + Frame("WFS:1"), new OBDDeviceData());
        OBDDeviceData first = decoder.DecodeTextAndSave(Frame("GPS:3;N49.177049;W122.723174;0;0;1.19"), replies);
        // The first fix has no earlier position, so no distance is added.
        assertEquals(0.0, first.GPSDistance);
        // Latitude rises by 0.01 degree, which is about 1.112 km, so GPSDistance is measured in
        // kilometres.
        OBDDeviceData moved = decoder.DecodeTextAndSave(Frame("GPS:3;N49.187049;W122.723174;40;0;1.19"), first);
        assertEquals("49.177049", moved.GPSPrevLatitude);
        assertEquals(1.112, moved.GPSDistance, 0.001);
        OBDDeviceData back = decoder.DecodeTextAndSave(Frame("GPS:3;N49.177058;W122.723174;40;0;1.19"), moved);
        // Each move adds its distance to the running total.
        assertEquals(moved.GPSTotalDistance + back.GPSDistance, back.GPSTotalDistance);
        // the cosine sum of this point to itself rounds above 1
        OBDDeviceData parked = decoder.DecodeTextAndSave(Frame("GPS:3;N49.177058;W122.723174;0;0;1.19"), back);
        // A zero distance leaves the total unchanged.
        assertEquals(0.0, parked.GPSDistance);
        assertEquals(back.GPSTotalDistance, parked.GPSTotalDistance);
        // a frame with no GPS field keeps the last position
        OBDDeviceData noFix = decoder.DecodeTextAndSave(Frame("MGR:5") + Frame("GPS:3;N49.177058;W122.723174;0;0;1.19"), parked);
        assertEquals(parked.GPSTotalDistance, noFix.GPSTotalDistance);
        // Settings read in the first call carry through every later record; WFS value 1 becomes
        // "Enabled".
        assertEquals("internet.ca", parked.APN);
        assertEquals("8901260", parked.SIM);
        assertEquals("Enabled", parked.WFS);
    }

    @Test
    void AddressOfTheServedAnswerLandsOnTheRecord() {
        // A null previous record is accepted.
        OBDDeviceData found = new Decoder().DecodeTextAndSave(Frame("GPS:3;N49.177049;W122.723174;0;0;1.19"), null);
        assertEquals("King George Blvd, Surrey, BC V3W, Canada", found.Location);
        assertEquals("Surrey", found.City);
        assertEquals("BC", found.State);
        assertEquals("Canada", found.Country);
        assertEquals("V3W", found.PostalCode);
        // The comma ends the GPS field, so MGR is still read even though no address is found.
        OBDDeviceData none = new Decoder().DecodeTextAndSave(Frame("GPS:3;N10.5;E20.5;0;0;1.19,MGR:123"), null);
        assertNull(none.Location);
        assertNull(none.City);
        assertEquals("123", none.MileageInMeters);
        // the last address serves the frames of the next two minutes
        String surrey = Frame("GPS:3;N49.177049;W122.723174;0;0;1.19");
        // The second frame's position gets no address from the server, yet it takes Surrey when
        // its time is close to the first frame's; with the later time at 128 it gets none.
        assertEquals("Surrey", new Decoder().DecodeTextAndSave(surrey + "*TS01,861107033601593,052013170919,GPS:3;N10.5;E20.5;0;0;1.19#", null).City);
        assertNull(new Decoder().DecodeTextAndSave(surrey + "*TS01,861107033601593,061913170919,GPS:3;N10.5;E20.5;0;0;1.19#", null).City);
        // A time of all zeros still decodes, and the fields after GPS are still read.
        OBDDeviceData untimed = new Decoder().DecodeTextAndSave(surrey + "*TS01,861107033601593,000000000000,GPS:3;N10.5;E20.5;0;0;1.19,MGR:7#", null);
        assertEquals("7", untimed.MileageInMeters);
    }

    @Test
    void DecodeUsingTextGivesARecordAFrameAndSkipsABrokenOne() {
        List<OBDDeviceData> records = new ArrayList<>();
        // The middle frame's header is broken, so it is skipped with an error message; the frames
        // on either side still give records.
        String trace = Trace(Frame("GPS:3;S33.5;E151.25;60;90;0.9,STT:0003;0,MGR:709596933,ADC:0;13.98;1;55.64;2;4.10;3;12.5,FUL1:7.5,VIN:1FTFW1E50MFA12345,EGT:19350812")
                + "*TS01X,861107033601593,051913170919,MGR:1#" + Frame("MGR:2"), records);
        assertEquals(2, records.size());
        assertTrue(trace.contains("Frame error!"));
        OBDDeviceData record = records.get(0);
        assertEquals("861107033601593", record.DeviceId);
        // An 'S' hemisphere turns the latitude negative.
        assertEquals("-33.5", record.GPSLatitude);
        assertEquals("151.25", record.GPSLongitude);
        assertEquals(60, record.GPSSpeed);
        assertTrue(record.StatusPowerCut && record.StatusMoving && !record.StatusOverSpeed);
        assertEquals("709596933", record.MileageInMeters);
        // ADC pairs run channel;value: channel 0 is car battery, 1 is device temperature, 2 is
        // inner battery and 3 is input voltage.
        assertEquals("13.98", record.CarBatteryInVolts);
        assertEquals("55.64", record.DeviceTemp);
        assertEquals("4.10", record.InnerBatteryInVolts);
        assertEquals("12.5", record.InputVoltage);
        assertEquals("7.5", record.FuelConsumption);
        assertEquals("1FTFW1E50MFA12345", record.VIN);
        assertEquals("19350812", record.EngineSeconds);
        assertEquals("2", records.get(1).MileageInMeters);
    }

    @Test
    void CanFieldFillsTheJ1939FieldsAndLamps() {
        OBDDeviceData record = Decode(MainCan);
        assertEquals("92.0", record.EngineCoolantTemperature);
        assertEquals("1288691.91", record.HighResolutionVehicleDistanceInKM);
        assertEquals(0.0, record.SourceAddress);
        assertEquals(1515.25, record.RPMEngineSpeed);
        assertEquals(100, record.DriverDemandedTorquePer);
        assertEquals(99, record.ActualTorquePer);
        List<OBDDeviceData> records = new ArrayList<>();
        // DM1 frame: the lamp states go onto the record, and its trouble codes go only to the
        // trace.
        String trace = Trace(Frame("CAN:0B00FECA44FF64000105FFFF"), records);
        assertEquals("ON", records.get(0).MIL);
        assertEquals("OFF", records.get(0).RSL);
        assertEquals("ON", records.get(0).AWL);
        assertTrue(trace.contains("PGN65226: 44 FF 64 00 01 05 FF FF - (DM1)"));
        // The trace uses CRLF line endings and indents each DTC part by 18 spaces.
        assertTrue(trace.contains("SPN: 100\r\n                  FMI: 1\r\n                  OC: 5\r\n"));
    }

    @Test
    void ObdFieldReadsItsBytesUnsigned() {
        List<OBDDeviceData> records = new ArrayList<>();
        // Bytes above 0x7F must read unsigned: 0x82 is 130, which is the speed, and 130 − 40 = 90
        // is the coolant temperature; 0x1AF8 / 4 = 1726 rpm.
        String trace = Trace(Frame("OBD:310582410C1AF8310D82310680330000330301,MGR:123"), records);
        OBDDeviceData record = records.get(0);
        assertEquals("90", record.EngineCoolantTemperature);
        assertEquals(130, record.VehicleSpeedKmPerHours);
        assertEquals("1726.0", record.EngineRPM);
        assertEquals("123", record.MileageInMeters);
        assertTrue(trace.contains("[01][06]: Bank1:0.00% Short Term Fuel Trim"));
        assertTrue(trace.contains("[03]: P0301\r\n"));
    }

    @Test
    void SttHdbGfsAndLbsKeepTheFieldsAfterThem() {
        List<OBDDeviceData> records = new ArrayList<>();
        // MGR comes after four fields with their own separators; reading it proves that none of
        // them swallows the fields that follow.
        String trace = Trace(Frame("STT:0004;0,HDB:80,GFS:80000000;0,LBS:302;720;1234;5678;60,MGR:123"), records);
        OBDDeviceData record = records.get(0);
        assertTrue(record.StatusOverSpeed);
        assertFalse(record.StatusJamming);
        assertEquals("123", record.MileageInMeters);
        // HDB 0x80 sets only bit 7.
        assertTrue(trace.contains("[Bit7]-High RPM"));
        // GFS 80000000 sets the highest of the 32 bits.
        assertTrue(trace.contains("31:I"));
        assertTrue(trace.contains("Cell0: LAC: 1234(hex), CID: 5678(hex), dbm: -60"));
    }

    @Test
    void HvdFieldPrintsItsJ1708Items() {
        List<OBDDeviceData> records = new ArrayList<>();
        // The first frame ends with extra bytes; the second has a field after HVD whose value must
        // still be read.
        String trace = Trace(Frame("HVD:825464C310123442809602AABB") + Frame("HVD:825464C5101234,MGR:123"), records);
        assertTrue(trace.contains("        PID84: 64 \r\n"));
        assertTrue(trace.contains("        PID272: 12 34 \r\n"));
        assertTrue(trace.contains("        MID: 80 96 \r\n"));
        // The trailing byte is not printed as an item of its own.
        assertFalse(trace.contains("BB \r\n"));
        assertEquals("123", records.get(1).MileageInMeters);
    }

    @Test
    void ReadAllLinesGivesBackTheLines(@TempDir Path folder) throws IOException {
        Path file = Files.writeString(folder.resolve("frames.txt"), "first\nsecond\n");
        // The file content comes back with its newlines, the last one included.
        assertEquals("first\nsecond\n", Decoder.ReadAllLines(file.toString()));
    }
}
