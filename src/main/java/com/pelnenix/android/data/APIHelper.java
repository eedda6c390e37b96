/*
 * Gson fills each field from the JSON key named in its SerializedName. A key missing from a
 * response leaves the field at its Java default, 0 for numbers and null for strings and lists, so
 * callers check lists and strings for null before use.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Catch-all holder for the fields and objects an API response may carry.
 */
public class APIHelper {

    /**
     * Compare these as OK.equals(status): status is null when its key is absent, and calling
     * equals on a null status would throw.
     */
    public static final String OK = "ok";
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String ACCEPTED = "accepted";

    @Expose
    @SerializedName("id")
    public long apiId;

    @Expose
    @SerializedName("changed_count")
    public int changedCount;

    @Expose
    @SerializedName("saved_ids")
    public List<Long> savedIds;

    @Expose
    @SerializedName("created_ids")
    public List<Long> createdIds;

    @Expose
    @SerializedName("modified_ids")
    public List<Long> modifiedIds;

    @Expose
    @SerializedName("deleted_ids")
    public List<Long> deletedIds;

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("info")
    public String info;

    @Expose
    @SerializedName("tests")
    public List<Test> tests;

    @Expose
    @SerializedName("problems")
    public List<HealthProblem> healthProblems;

    @Expose
    @SerializedName("results")
    public List<TestResult> results;

    @Expose
    @SerializedName("batteries")
    public List<TestBattery> batteries;

    @Expose
    @SerializedName("competitions")
    public List<Competition> competitions;

    @Expose
    @SerializedName("events")
    public List<Event> events;
}
