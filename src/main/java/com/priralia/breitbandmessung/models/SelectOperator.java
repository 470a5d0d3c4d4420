/*
 * Plain record for one operator entry with public fields that callers set directly; isSelected
 * starts false, and toString prints every field on one line.
 */
package com.priralia.breitbandmessung.models;

public class SelectOperator {

    public int id;

    public String app_provider;

    public String plan_operator;

    public int plan_operator_id;

    public boolean isSelected = false;

    @Override
    public String toString() {
        return "SelectOperator{" +
                "id=" + id +
                ", plan_operator_id=" + plan_operator_id +
                ", app_provider='" + app_provider + '\'' +
                ", plan_operator='" + plan_operator + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }
}
