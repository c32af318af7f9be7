/*
 * Gson builds and writes this plain holder. Both fields carry @Expose, so a Gson built to skip
 * fields without @Expose still keeps them, and @SerializedName fixes their JSON keys.
 */
package com.evdevio.walnut.app.prioritysms.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One dictionary word and the weight it adds to an SMS's priority score. Field names map to the
 * JSON keys word and probability of the words file and dictionary.json.
 */
public class Word {
    @Expose
    @SerializedName("word")
    public String word;

    /**
     * When a JSON entry has no probability key, this stays at 0.0, because Gson leaves absent
     * fields at their defaults.
     */
    @Expose
    @SerializedName("probability")
    public double probability;

    public Word() {

    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }
}
