/*
 * Stand-in for the FunSDK library's DeviceConstant: the device state props that the state server
 * pushes, by prop code; type 0 is the sleep state, 1 a function state.
 */
package com.constant;

public class DeviceConstant {
    public static class DevStateConstant {
        public enum DevFunStatus {
            SLEEP_STATE("DevSleepState", 0),
            LIGHT_STATE("LightState", 1),
            ALARM_STATE("AlarmState", 1);

            private final String eventId;
            private final int type;

            DevFunStatus(String eventId, int type) {
                this.eventId = eventId;
                this.type = type;
            }

            public String getEventId() {
                return eventId;
            }

            public int getType() {
                return type;
            }
        }
    }
}
