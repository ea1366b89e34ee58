/*
 * Holds one device reading as a flat record of public fields, grouped by type: text values, one
 * date, one nullable speed, boolean status flags, and integer and floating-point measurements.
 * Nothing here validates or converts; other code writes the fields directly, and toString renders
 * the whole record as JSON through Gson's reflection over every field.
 */
package dal.tables;

import com.google.gson.Gson;

import java.util.Date;

// The record that pririZa.Decoder fills from one *TS01 frame.
public class OBDDeviceData {

    /**
     * Text fields start as null and stay null until assigned; Gson's default settings leave null
     * fields out of the JSON, so an unset field is missing from toString's output rather than
     * shown empty.
     */
    public String APN;
    public String AWL;
    public String CarBatteryInVolts;
    public String City;
    public String CompanyId;
    public String CompanyName;
    public String Country;
    public String DeviceId;
    public String DeviceTemp;
    public String DriverId;
    public String EngineCoolantTemperature;
    public String EngineHours;
    public String EngineRPM;
    public String EngineSeconds;
    public String FuelConsumption;
    public String GPSCourse;
    public String GPSHDOP;
    /**
     * Position is kept as text, not as numbers, so no check or parsing of its format happens in
     * this class.
     */
    public String GPSLatitude;
    public String GPSLongitude;
    public String GPSPrevLatitude;
    public String GPSPrevLongitude;
    public String GPSStatus;
    public String HighResolutionVehicleDistanceInKM;
    public String InnerBatteryInVolts;
    public String InputVoltage;
    public String Location;
    public String MIL;
    public String MileageInMeters;
    public String PL;
    public String PortNo;
    public String PostalCode;
    public String RSL;
    public String SIM;
    public String State;
    public String UnitNo;
    public String VIN;
    public String VehicleType;
    public String WFS;
    /**
     * strTimeStamp is independent of TimeStamp below; setting one does not fill the other.
     */
    public String strTimeStamp;

    /**
     * Gson writes a Date in its default date format unless it is configured otherwise, and
     * toString configures nothing.
     */
    public Date TimeStamp;

    /**
     * Unlike the int fields, GPSSpeed is boxed, so it can be null and then drops out of the JSON
     * instead of reading 0.
     */
    public Integer GPSSpeed;

    /**
     * Booleans default to false and are always written, so a flag that was never set looks the
     * same as one that was set to false.
     */
    public boolean EngineRunning;
    public boolean HasServie;
    public boolean StatusACC;
    public boolean StatusCourseRapidChange;
    public boolean StatusEngine;
    public boolean StatusGeoFenceAlarming;
    public boolean StatusImmobolizer;
    public boolean StatusInputHighLevel;
    public boolean StatusInputMidLevel;
    public boolean StatusInterRoaming;
    public boolean StatusJamming;
    public boolean StatusMoving;
    public boolean StatusOBDAlarm;
    public boolean StatusOverSpeed;
    public boolean StatusPanic;
    public boolean StatusPowerCut;
    public boolean StatusRoaming;
    public boolean StatusSpeedRapidChange;

    /**
     * Integer and double fields default to 0 and 0.0 and are always serialized, so a reading that
     * was never filled in cannot be told apart from a real zero.
     */
    public int ActualTorquePer;
    public int AlternatorCurrentA;
    public int BrakeSwitch;
    public int ClutchSwitch;
    public int CruiseControlAccelerateSwitch;
    public int CruiseControlActive;
    public int CruiseControlCoastDecelerateSwitch;
    public int CruiseControlEnableSwitch;
    public int CruiseControlPauseSwitch;
    public int CruiseControlResumeSwitch;
    public int CruiseControlSetSpeedKmPerHr;
    public int CruiseControlSetSwitch;
    public int CruiseControlStates;
    public int DriverDemandedTorquePer;
    public int EngineAirInletPressureKPA;
    public int EngineCoolantPressureKPA;
    public int EngineDemandTorquePer;
    public int EngineFuelDeliveryPresure;
    public int EngineFuelFilterDifferentialPressureKPA;
    public int EngineIdleDecrementSwitch;
    public int EngineIdleIncrementSwitch;
    public int EngineIntakeManifoldOnePressureKPA;
    public int EngineIntakeManifoldOneTemperatureDEGC;
    public int EngineOilPressureKPA;
    public int EngineShutdownOverrideSwitch;
    public int EngineStarterMode;
    public int EngineTestModeSwitch;
    public int EngineTorqueMode;
    public int NetBatteryCurrentA;
    public int PTOGovernorState;
    public int ParkBrakeReleaseInhibitRequest;
    public int ParkingBrakeSwitch;
    public int TwoSpeedAxleSwitch;
    public int VehicleSpeedKmPerHours;

    public double AccPedalPos;
    public double ActualEngineTorqueHR;
    public double BatteryPotentialPowerInputOneV;
    public double CargoAmbientTemperatureDEGC;
    public double ChargingSystemPotentialVoltage;
    public double EngineAirFilterOneDifferentialPressureKPA;
    public double EngineCoolantFilterDifferentialPressureKPA;
    public double EngineCoolantLevel;
    public double EngineCrankcasePressureKPA;
    public double EngineDieselParticulateFilterInletPressureKPA;
    public double EngineExhaustGasTemperatureDEGC;
    public double EngineExtendedCrankcaseBlowbyPressure;
    public double EngineOilFilterDifferentialPressureKPA;
    public double EngineOilLevel;
    public double EngineTotalFuel;
    public double EngineTotalRevolutions;
    public double EngineTripFuel;
    public double FuelLevelOne;
    public double FuelLevelTwo;
    public double GPSDistance;
    public double GPSTotalDistance;
    public double HighResolutionTotalVehicleDistanceInKM;
    public double KeyswitchBatteryPotentialV;
    public double RPMEngineSpeed;
    public double SourceAddress;
    public double TotalVehcileDistance;
    public double TripDistanceInKM;
    public double WasherFluidLevel;
    public double WheelBasedVehicleSpeed;

    @Override
    public String toString() {
        // A new Gson is built on each call; the JSON keys are the field names exactly as declared,
        // so renaming any field changes the output that readers of this string see.
        return new Gson().toJson(this);
    }
}
