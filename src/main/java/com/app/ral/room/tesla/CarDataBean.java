package com.app.ral.room.tesla;

import java.util.List;

/**
 * 车辆列表，JSON 形如 {"response": [ {...}, ... ]}
 */
public class CarDataBean {

    /**
     * Null when the JSON has no "response" key.
     */
    private List<ResponseBean> response;

    public List<ResponseBean> getResponse() {
        return response;
    }

    /**
     * Field names are snake_case so they match the JSON keys one to one.
     */
    public static class ResponseBean {

        private long id;
        private String display_name;

        public long getId() {
            return id;
        }

        public String getDisplay_name() {
            return display_name;
        }
    }
}
