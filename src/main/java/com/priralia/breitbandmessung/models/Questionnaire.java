/*
 * Holds the answers picked from the menu lists: an operator, a speed, a plan and two integer
 * ratings. Object choices start as null and the ratings as -1, so a caller can tell an unanswered
 * item from a chosen one. The setters store whatever they receive without checks.
 */
package com.priralia.breitbandmessung.models;

public class Questionnaire {

    //Für Menüliste
    private SelectOperator oOperator = null;
    private SelectSpeed oSpeed = null;
    private SelectPlan oPlan = null;
    /**
     * -1 marks that no satisfaction value has been chosen yet; setSatisfaction accepts any int.
     */
    private int nSatisfaction = -1;
    private int nSpeedStepDown = -1;



    // ---------------------------------------- GETTER / SETTER


    public SelectOperator getOperator() {
        return oOperator;
    }

    public void setOperator(SelectOperator oOperator) {
        this.oOperator = oOperator;
    }

    public SelectSpeed getSpeed() {
        return oSpeed;
    }

    public void setSpeed(SelectSpeed oSpeed) {
        this.oSpeed = oSpeed;
    }

    public SelectPlan getPlan() {
        return oPlan;
    }

    public void setPlan(SelectPlan oPlan) {
        this.oPlan = oPlan;
    }

    public int getSatisfaction() {
        return nSatisfaction;
    }

    public void setSatisfaction(int nSatisfaction) {
        this.nSatisfaction = nSatisfaction;
    }

    public int getSpeedStepDown() {
        return nSpeedStepDown;
    }

    public void setSpeedStepDown(int nSpeedStepDown) {
        this.nSpeedStepDown = nSpeedStepDown;
    }



    // ---------------------------------------- OVERRIDES


    @Override
    public String toString() {
        // Returns a fixed dash, so printing a questionnaire shows none of its answers.
        return "-";
    }

}
