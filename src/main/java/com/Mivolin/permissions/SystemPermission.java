package com.Mivolin.permissions;

import java.io.Serializable;

public class SystemPermission implements Serializable {

    private String title; // название разрешения ('count_send_sms', 'can_remote_monitor' и т.д)
    private int value; // значение разрешения
    // поле признака того, что разрешение на уровне системы является булевым разрешением
    // т.е. есть всего 2 значения 0 (нет разрешения) или 1 (разрешение есть)
    private boolean booleanPermission;

    public SystemPermission(String title, int value, boolean booleanPermission) {
        this.title = title;
        this.value = value;
        this.booleanPermission = booleanPermission;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }

    public boolean isBooleanPermission() {
        return this.booleanPermission;
    }

    public boolean getValueForBooleanPermission() {
        return !(value == 0);
    }

    @Override
    public String toString() {
        return "title = " + title + ", value = " + value + ", isBoolean = " + booleanPermission;
    }
}
