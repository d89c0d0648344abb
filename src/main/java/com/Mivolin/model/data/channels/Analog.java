/*
 * Base for channels that carry an Integer value, adding range and display settings: unit text,
 * minimum, maximum, step count, ratio and initial value. All of these except the unit are boxed
 * Integers that stay null until set, so unboxing an unset one throws NullPointerException; the
 * unit starts as an empty string.
 */
package com.Mivolin.model.data.channels;

public abstract class Analog extends Channel<Integer> {

    protected String measure = "";
    protected Integer minValue;
    protected Integer maxValue;
    protected Integer steps;
    protected Integer ratio;
    protected Integer initialValue;

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public Integer getSteps() {
        return steps;
    }

    public void setSteps(Integer steps) {
        this.steps = steps;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    public Integer getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(Integer initialValue) {
        this.initialValue = initialValue;
    }
}
