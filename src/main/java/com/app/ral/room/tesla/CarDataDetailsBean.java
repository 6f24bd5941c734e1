/*
 * Holds one vehicle detail record as a tree of plain data objects. The outer holder keeps a single
 * ResponseBean, which groups charge, climate, drive, display-setting, configuration and
 * vehicle-state sections as nested static classes. The outer field goes through a getter and
 * setter, while every nested field is public and mutable, so any code holding a reference can read
 * or overwrite it directly. None of these types computes, converts or checks anything. Primitive
 * fields that are never assigned keep Java's defaults (0, 0.0, false), so a zero reading cannot be
 * told apart from a value that was never set.
 */
package com.app.ral.room.tesla;

import java.util.List;

/**
 * 存放车辆详情
 */

public class CarDataDetailsBean {


    /**
     * Null until setResponse runs, so callers of getResponse must check for null before reaching
     * any section.
     */
    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    /**
     * Stores the given reference without copying, so changes made through either reference are
     * seen by both; passing null clears it.
     */
    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    /**
     * Static, so it can exist without an outer CarDataDetailsBean. Each section field below is a
     * separate object that may be null on its own, so reading one section says nothing about
     * whether the others are present.
     */
    public static class ResponseBean {

        /**
         * The three ids are long, so values above 2147483647 fit. id_s is a separate String that
         * nothing here keeps in step with id.
         */
        public long id;
        public long user_id;
        public long vehicle_id;
        public String vin;
        public String display_name;
        public String option_codes;
        /**
         * Object-typed fields such as this one and the backseat_token pair keep whatever is
         * assigned (string, number, map or null) without conversion, so a reader must check the
         * runtime type before casting.
         */
        public Object color;
        public String access_type;
        public String state;
        public boolean in_service;
        public String id_s;
        public boolean calendar_enabled;
        /**
         * A separate api_version also lives in VehicleStateBean, and nothing here ties the two
         * together.
         */
        public int api_version;
        public Object backseat_token;
        public Object backseat_token_updated_at;
        public ChargeStateBean charge_state;
        public ClimateStateBean climate_state;
        public DriveStateBean drive_state;
        public GuiSettingsBean gui_settings;
        public VehicleConfigBean vehicle_config;
        public VehicleStateBean vehicle_state;
        /**
         * The list is stored as assigned and may be null or shared with its source.
         */
        public List<String> tokens;

        /**
         * Charging figures are kept as plain fields; rates, ranges and limits are never derived
         * from one another here.
         */
        public static class ChargeStateBean {

            public boolean battery_heater_on;
            /**
             * battery_level and usable_battery_level are independent ints with no range check, so
             * values outside 0..100 are stored as given.
             */
            public int battery_level;
            public double battery_range;
            public int charge_amps;
            public int charge_current_request;
            public int charge_current_request_max;
            public boolean charge_enable_request;
            public double charge_energy_added;
            /**
             * The limit and its _max, _min and _std siblings are stored independently, and nothing
             * enforces min <= limit <= max. For example min 50, max 100 and limit 40 would all be
             * kept as is, so any clamping is left to the reader.
             */
            public int charge_limit_soc;
            public int charge_limit_soc_max;
            public int charge_limit_soc_min;
            public int charge_limit_soc_std;
            public double charge_miles_added_ideal;
            public double charge_miles_added_rated;
            public boolean charge_port_cold_weather_mode;
            public String charge_port_color;
            public boolean charge_port_door_open;
            public String charge_port_latch;
            public double charge_rate;
            public boolean charge_to_max_range;
            public int charger_actual_current;
            /**
             * Object type again: the phase count may arrive as a number, a string or null, and
             * needs a type check before use.
             */
            public Object charger_phases;
            public int charger_pilot_current;
            public int charger_power;
            public int charger_voltage;
            public String charging_state;
            public String conn_charge_cable;
            public double est_battery_range;
            public String fast_charger_brand;
            public boolean fast_charger_present;
            public String fast_charger_type;
            public double ideal_battery_range;
            public boolean managed_charging_active;
            public Object managed_charging_start_time;
            public boolean managed_charging_user_canceled;
            public int max_range_charge_counter;
            /**
             * An int minute count sits beside the double time_to_full_charge, and neither is
             * computed from the other. A reader should not assume 90 here matches 1.5 there.
             */
            public int minutes_to_full_charge;
            public Object not_enough_power_to_heat;
            public boolean off_peak_charging_enabled;
            public String off_peak_charging_times;
            public int off_peak_hours_end_time;
            public boolean preconditioning_enabled;
            public String preconditioning_times;
            public String scheduled_charging_mode;
            public boolean scheduled_charging_pending;
            public Object scheduled_charging_start_time;
            public int scheduled_charging_start_time_app;
            public int scheduled_departure_time;
            public int scheduled_departure_time_minutes;
            public boolean supercharger_session_trip_planner;
            public double time_to_full_charge;
            /**
             * Each section carries its own timestamp, so two sections of one response may report
             * different moments.
             */
            public long timestamp;
            public boolean trip_charging;
            public int usable_battery_level;
            public Object user_charge_enable_request;
        }

        /**
         * Climate readings and settings, again stored exactly as assigned.
         */
        public static class ClimateStateBean {

            public boolean allow_cabin_overheat_protection;
            public boolean auto_seat_climate_left;
            public boolean auto_seat_climate_right;
            public boolean battery_heater;
            public Object battery_heater_no_power;
            public boolean bioweapon_mode;
            public String cabin_overheat_protection;
            public boolean cabin_overheat_protection_actively_cooling;
            public String climate_keeper_mode;
            public int defrost_mode;
            /**
             * min_avail_temp and max_avail_temp are not applied to this setting or to
             * passenger_temp_setting, so a value outside that range is not rejected.
             */
            public double driver_temp_setting;
            public int fan_status;
            public String hvac_auto_request;
            public double inside_temp;
            public boolean is_auto_conditioning_on;
            public boolean is_climate_on;
            public boolean is_front_defroster_on;
            public boolean is_preconditioning;
            public boolean is_rear_defroster_on;
            public int left_temp_direction;
            public double max_avail_temp;
            public double min_avail_temp;
            public double outside_temp;
            public double passenger_temp_setting;
            public boolean remote_heater_control_enabled;
            public int right_temp_direction;
            /**
             * The seat heater fields are independent ints with no range enforced here.
             */
            public int seat_heater_left;
            public int seat_heater_rear_center;
            public int seat_heater_rear_left;
            public int seat_heater_rear_right;
            public int seat_heater_right;
            public int seat_heater_third_row_left;
            public int seat_heater_third_row_right;
            public boolean side_mirror_heaters;
            public boolean steering_wheel_heater;
            public boolean supports_fan_only_cabin_overheat_protection;
            public long timestamp;
            public boolean wiper_blade_heater;
        }

        /**
         * Location and motion readings, with three latitude/longitude pairs (plain, corrected_ and
         * native_) kept side by side and never reconciled.
         */
        public static class DriveStateBean {

            public double corrected_latitude;
            public double corrected_longitude;
            /**
             * An int, unlike the long timestamp below, so it holds at most 2147483647.
             */
            public int gps_as_of;
            public int heading;
            public double latitude;
            public double longitude;
            public double native_latitude;
            public int native_location_supported;
            public double native_longitude;
            public String native_type;
            public int power;
            /**
             * shift_state and speed are Object, so speed is not usable as a number without a type
             * check and cast.
             */
            public Object shift_state;
            public Object speed;
            public long timestamp;
        }

        /**
         * Unit choices are held as strings only; nothing here converts any value by them.
         */
        public static class GuiSettingsBean {

            public boolean gui_24_hour_time;
            public String gui_charge_rate_units;
            public String gui_distance_units;
            public String gui_range_display;
            public String gui_temperature_units;
            public String gui_tirepressure_units;
            public boolean show_range_units;
            public long timestamp;
        }

        /**
         * Mostly flags and strings. seat_type and sun_roof_installed are Object and need the same
         * type check as the other Object fields.
         */
        public static class VehicleConfigBean {

            public boolean can_accept_navigation_requests;
            public boolean can_actuate_trunks;
            public String car_special_type;
            public String car_type;
            public String charge_port_type;
            public boolean dashcam_clip_save_supported;
            public boolean default_charge_to_max;
            public boolean ece_restrictions;
            public boolean eu_vehicle;
            public String exterior_color;
            public boolean has_air_suspension;
            public boolean has_ludicrous_mode;
            public boolean motorized_charge_port;
            public String spoiler_type;
            public boolean plg;
            public int rear_seat_heaters;
            public int rear_seat_type;
            public boolean rhd;
            public String roof_color;
            public Object seat_type;
            public Object sun_roof_installed;
            public String third_row_seats;
            public long timestamp;
            public String wheel_type;
            public String exterior_trim;
            public boolean supports_qr_pairing;
            public String trim_badging;
            public boolean use_range_badging;
            /**
             * A plain int with no unit stated in this class; nothing here applies it to any
             * timestamp.
             */
            public int utc_offset;
            public boolean webcam_supported;
            public String driver_assist;
            public String exterior_trim_override;
            public int badge_version;
            public int key_version;
            public String aux_park_lamps;
            public String paint_color_override;
            public boolean has_seat_cooling;
            public String efficiency_package;
            public String performance_package;
            public String headlamp_type;
            public boolean pws;
            public String interior_trim_type;
            public String rear_drive_unit;

        }

        /**
         * Current vehicle state, including three nested sub-sections that may each be null.
         */
        public static class VehicleStateBean {

            public int api_version;
            public String autopark_state_v2;
            public boolean calendar_supported;
            public String car_version;
            public int center_display_state;
            public boolean dashcam_clip_save_available;
            public String dashcam_state;
            public int df;
            public int dr;
            public int fd_window;
            public String feature_bitmask;
            public int fp_window;
            public int ft;
            public boolean is_user_present;
            public boolean locked;
            /**
             * Nested sections like this one, software_update and speed_limit_mode start null until
             * assigned.
             */
            public MediaStateBean media_state;
            public boolean notifications_supported;
            /**
             * A double with no unit stated here, and nothing converts it.
             */
            public double odometer;
            public boolean parsed_calendar_supported;
            public int pf;
            public int pr;
            public int rd_window;
            public boolean remote_start;
            public boolean remote_start_enabled;
            public boolean remote_start_supported;
            public int rp_window;
            public int rt;
            public int santa_mode;
            public boolean sentry_mode;
            public boolean sentry_mode_available;
            public boolean service_mode;
            public boolean service_mode_plus;
            public SoftwareUpdateBean software_update;
            public SpeedLimitModeBean speed_limit_mode;
            public long timestamp;
            /**
             * Each tire-pressure group has four fields, suffixed fl, fr, rl and rr, set
             * independently; a hard or soft warning flag is not derived from the pressures.
             */
            public boolean tpms_hard_warning_fl;
            public boolean tpms_hard_warning_fr;
            public boolean tpms_hard_warning_rl;
            public boolean tpms_hard_warning_rr;
            public int tpms_last_seen_pressure_time_fl;
            public int tpms_last_seen_pressure_time_fr;
            public int tpms_last_seen_pressure_time_rl;
            public int tpms_last_seen_pressure_time_rr;
            public double tpms_pressure_fl;
            public double tpms_pressure_fr;
            public double tpms_pressure_rl;
            public double tpms_pressure_rr;
            public double tpms_rcp_front_value;
            public double tpms_rcp_rear_value;
            public boolean tpms_soft_warning_fl;
            public boolean tpms_soft_warning_fr;
            public boolean tpms_soft_warning_rl;
            public boolean tpms_soft_warning_rr;
            public boolean valet_mode;
            public boolean valet_pin_needed;
            public String vehicle_name;
            public int vehicle_self_test_progress;
            public boolean vehicle_self_test_requested;
            public boolean webcam_available;

            /**
             * A single flag wrapped in its own type.
             */
            public static class MediaStateBean {

                public boolean remote_control_enabled;
            }

            /**
             * The two percentages are ints with no range check, and nothing links them to status.
             */
            public static class SoftwareUpdateBean {

                public int download_perc;
                public int expected_duration_sec;
                public int install_perc;
                public String status;
                public String version;
            }

            /**
             * current_limit_mph and min_limit_mph are double while max_limit_mph is int. A
             * comparison promotes the int, so current 65.5 against max 90 compares 65.5 <= 90.0;
             * no such check happens in this class.
             */
            public static class SpeedLimitModeBean {

                public boolean active;
                public double current_limit_mph;
                public int max_limit_mph;
                public double min_limit_mph;
                public boolean pin_code_set;
            }
        }
    }
}
