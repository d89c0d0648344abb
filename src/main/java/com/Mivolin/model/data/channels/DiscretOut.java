/*
 * Plain holder of a discrete output's id, number, state, name and image string, behind the getters
 * and setters that Channel declares for Boolean values; the setters store their argument without
 * checks.
 */
package com.Mivolin.model.data.channels;

/**
 * Output switched on and off (type code 2 as DiscretTimerOut, 4 as DoubleDiscretOut). Starts false.
 */
public class DiscretOut extends Channel<Boolean> {

    private Integer iD;
    private Integer number;
    /**
     * Starts false, so getValue returns false rather than null until it is set; passing null to
     * setValue still stores null.
     */
    private Boolean value = false;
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
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(Boolean value) {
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
