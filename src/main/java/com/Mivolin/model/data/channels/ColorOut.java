/*
 * Plain holder of a colour output's id, number, value, name and image string. Each is a nullable
 * field behind the getters and setters that Channel declares for Integer values, and the setters
 * store their argument without checks.
 */
package com.Mivolin.model.data.channels;

/**
 * Colour output; the value is an ARGB colour. It stays null until set.
 */
public class ColorOut extends Channel<Integer> {

    private Integer iD;
    private Integer number;
    /**
     * Null until setValue is called, which keeps "no colour yet" distinct from 0.
     */
    private Integer value;
    private String name;
    private String img;

    @Override
    public Integer getID() {
        return iD;
    }

    @Override
    public void setID(Integer iD) {
        this.iD = iD;
    }

    @Override
    public Integer getNumber() {
        return number;
    }

    @Override
    public void setNumber(Integer number) {
        this.number = number;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImg() {
        return img;
    }

    @Override
    public void setImg(String img) {
        this.img = img;
    }
}
