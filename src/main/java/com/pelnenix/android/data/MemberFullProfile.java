/*
 * Extends the member profile with free-text health questionnaire answers and sports-history
 * answers that Gson maps to and from snake_case JSON keys. The three constructors pass the common
 * member data to the parent and either leave the extra answers null or fill all fifteen of them.
 * has treats a null or empty answer as missing. hasHealthInfoInformation and hasSportsHistory use
 * has to report whether any answer in their group is filled in.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MemberFullProfile extends MemberProfile {

    @Expose
    @SerializedName("heart_trouble")
    private String heartTrouble;

    @Expose
    @SerializedName("chest_pains")
    private String chestPains;

    @Expose
    @SerializedName("dizziness")
    private String dizziness;

    @Expose
    @SerializedName("blood_pressure_high")
    private String bloodPressureHigh;

    @Expose
    @SerializedName("bone_joint_problems")
    private String boneJointProblems;

    @Expose
    @SerializedName("been_hospital")
    private String beenHospital;

    @Expose
    @SerializedName("taking_medication")
    private String takingMedication;

    @Expose
    @SerializedName("breathing_difficulties")
    private String breathingDifficulties;

    @Expose
    @SerializedName("diabetes_epilepsy")
    private String diabetesEpilepsy;

    @Expose
    @SerializedName("allergy")
    private String allergy;

    @Expose
    @SerializedName("other_reason")
    private String otherReason;

    /**
     * This field and the next three form the sports-history group checked by hasSportsHistory.
     */
    @Expose
    @SerializedName("training_history")
    private String trainingHistory;

    @Expose
    @SerializedName("physical_activity")
    private String physicalActivity;

    @Expose
    @SerializedName("best_results")
    private String bestResults;

    @Expose
    @SerializedName("comments")
    private String comments;

    /**
     * Leaves all fifteen answer fields null, so both group checks return false until setters or
     * Gson fill them.
     */
    public MemberFullProfile(long memberApiId, int membershipState, String firstname, String lastname, String sex, String birthday,
                            String phone, String email, String text, Address address, List<Contact> contacts) {
        super(memberApiId, membershipState, firstname, lastname, sex, birthday, phone, email, text, address, contacts);
    }

    /**
     * Takes the same parent data as the shorter constructor, plus every answer, stored exactly as
     * passed.
     */
    public MemberFullProfile(long memberApiId, int membershipState, String firstname, String lastname, String sex,
                             String birthday, String phone, String email, String text, Address address, List<Contact> contacts,
                             String heartTrouble, String chestPains, String dizziness, String bloodPressureHigh,
                             String boneJointProblems, String beenHospital, String takingMedication, String breathingDifficulties,
                             String diabetesEpilepsy, String allergy, String otherReason, String trainingHistory,
                             String physicalActivity, String bestResults, String comments) {
        super(memberApiId, membershipState, firstname, lastname, sex, birthday, phone, email, text, address, contacts);
        this.heartTrouble = heartTrouble;
        this.chestPains = chestPains;
        this.dizziness = dizziness;
        this.bloodPressureHigh = bloodPressureHigh;
        this.boneJointProblems = boneJointProblems;
        this.beenHospital = beenHospital;
        this.takingMedication = takingMedication;
        this.breathingDifficulties = breathingDifficulties;
        this.diabetesEpilepsy = diabetesEpilepsy;
        this.allergy = allergy;
        this.otherReason = otherReason;
        this.trainingHistory = trainingHistory;
        this.physicalActivity = physicalActivity;
        this.bestResults = bestResults;
        this.comments = comments;
    }

    /**
     * Uses the other parent constructor, which takes an id, club and picture fields instead of
     * address and contacts. The answers are stored exactly as passed.
     */
    public MemberFullProfile(long id, long memberApiId, int membershipState, String firstname, String lastname, String gender,
                             String dob, String phone, String email, String club, long pictureId, String pictureBase64,
                             String picturePath, String heartTrouble, String chestPains, String dizziness,
                             String bloodPressureHigh, String boneJointProblems, String beenHospital, String takingMedication,
                             String breathingDifficulties, String diabetesEpilepsy, String allergy, String otherReason,
                             String trainingHistory, String physicalActivity, String bestResults, String comments) {
        super(id, memberApiId, membershipState, firstname, lastname, gender, dob, phone, email, club, pictureId, pictureBase64, picturePath);
        this.heartTrouble = heartTrouble;
        this.chestPains = chestPains;
        this.dizziness = dizziness;
        this.bloodPressureHigh = bloodPressureHigh;
        this.boneJointProblems = boneJointProblems;
        this.beenHospital = beenHospital;
        this.takingMedication = takingMedication;
        this.breathingDifficulties = breathingDifficulties;
        this.diabetesEpilepsy = diabetesEpilepsy;
        this.allergy = allergy;
        this.otherReason = otherReason;
        this.trainingHistory = trainingHistory;
        this.physicalActivity = physicalActivity;
        this.bestResults = bestResults;
        this.comments = comments;
    }

    /**
     * Null and the empty string both count as missing. A string of spaces such as " " has length 1
     * and counts as present.
     */
    public boolean has(String item) {
        return item != null && item.length() != 0;
    }

    /**
     * Stops at the first filled answer. The four sports-history fields play no part here, so a
     * profile with only training history returns false.
     */
    public boolean hasHealthInfoInformation() {
        return has(heartTrouble) || has(chestPains) || has(dizziness) || has(bloodPressureHigh) || has(boneJointProblems) ||
                has(beenHospital) || has(takingMedication) || has(breathingDifficulties) || has(diabetesEpilepsy) ||
                has(allergy) || has(otherReason);
    }

    /**
     * Looks only at the four sports-history fields, so a profile with health answers alone returns
     * false.
     */
    public boolean hasSportsHistory() {
        return has(trainingHistory) || has(physicalActivity) || has(bestResults) || has(comments);
    }

    public String getHeartTrouble() {
        return heartTrouble;
    }

    /**
     * Setters store values unchecked. Setting "" clears an answer for the has checks just as null
     * does.
     */
    public void setHeartTrouble(String heartTrouble) {
        this.heartTrouble = heartTrouble;
    }

    public String getChestPains() {
        return chestPains;
    }

    public void setChestPains(String chestPains) {
        this.chestPains = chestPains;
    }

    public String getDizziness() {
        return dizziness;
    }

    public void setDizziness(String dizziness) {
        this.dizziness = dizziness;
    }

    public String getBloodPressureHigh() {
        return bloodPressureHigh;
    }

    public void setBloodPressureHigh(String bloodPressureHigh) {
        this.bloodPressureHigh = bloodPressureHigh;
    }

    public String getBoneJointProblems() {
        return boneJointProblems;
    }

    public void setBoneJointProblems(String boneJointProblems) {
        this.boneJointProblems = boneJointProblems;
    }

    public String getBeenHospital() {
        return beenHospital;
    }

    public void setBeenHospital(String beenHospital) {
        this.beenHospital = beenHospital;
    }

    public String getTakingMedication() {
        return takingMedication;
    }

    public void setTakingMedication(String takingMedication) {
        this.takingMedication = takingMedication;
    }

    public String getBreathingDifficulties() {
        return breathingDifficulties;
    }

    public void setBreathingDifficulties(String breathingDifficulties) {
        this.breathingDifficulties = breathingDifficulties;
    }

    public String getDiabetesEpilepsy() {
        return diabetesEpilepsy;
    }

    public void setDiabetesEpilepsy(String diabetesEpilepsy) {
        this.diabetesEpilepsy = diabetesEpilepsy;
    }

    public String getAllergy() {
        return allergy;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public String getOtherReason() {
        return otherReason;
    }

    public void setOtherReason(String otherReason) {
        this.otherReason = otherReason;
    }

    public String getTrainingHistory() {
        return trainingHistory;
    }

    public void setTrainingHistory(String trainingHistory) {
        this.trainingHistory = trainingHistory;
    }

    public String getPhysicalActivity() {
        return physicalActivity;
    }

    public void setPhysicalActivity(String physicalActivity) {
        this.physicalActivity = physicalActivity;
    }

    public String getBestResults() {
        return bestResults;
    }

    public void setBestResults(String bestResults) {
        this.bestResults = bestResults;
    }

    public String getComments() {
        return comments;
    }

    /**
     * comments belongs to the sports-history group, so a non-empty value here is enough to make
     * hasSportsHistory return true.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }
}
