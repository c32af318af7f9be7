/*
 * Gson-mapped holder pairing a long read from "file_updated_on" with the "words" list of Word
 * entries; both fields carry @Expose.
 */
package com.evdevio.walnut.app.prioritysms.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WordsList {
    @Expose
    @SerializedName("file_updated_on")
    public long fileUpdatedOn;

    @Expose
    @SerializedName("words")
    public ArrayList<Word> words;

    public WordsList() {

    }
}
