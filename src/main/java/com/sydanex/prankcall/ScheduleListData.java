/*
 * A plain holder for one schedule row, filled through its setters when DBHelper reads the schedule
 * list. number has a setter but no getter, so readers can only get id, name, time and type.
 */
package com.sydanex.prankcall;

/**
 * One row of Table_Schedule as DBHelper.getScheduleCallList reads it.
 */
public class ScheduleListData {
    int id;
    String name, number, time, type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
