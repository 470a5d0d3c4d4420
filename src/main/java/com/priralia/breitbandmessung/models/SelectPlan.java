/*
 * Plain record for one tariff plan: its id, operator, name, a speed class, and minimum, normal and
 * maximum download and upload rates. All fields are public and set directly, and isSelected starts
 * false.
 */
package com.priralia.breitbandmessung.models;

public class SelectPlan {

    public int plan_id;

    public String plan_operator;

    public int plan_operator_id;

    public String plan_name;

    public int plan_dl_min;

    public int plan_dl_norm;

    public int plan_dl_max;

    public int plan_ul_min;

    public int plan_ul_norm;

    public int plan_ul_max;

    public int app_speedclass;

    public boolean isSelected = false;

    @Override
    public String toString() {
        // Lists every field, including isSelected, in declaration order.
        return "SelectPlan{" +
                "plan_id=" + plan_id +
                ", plan_operator='" + plan_operator + '\'' +
                ", plan_operator_id=" + plan_operator_id +
                ", plan_name='" + plan_name + '\'' +
                ", plan_dl_min=" + plan_dl_min +
                ", plan_dl_norm=" + plan_dl_norm +
                ", plan_dl_max=" + plan_dl_max +
                ", plan_ul_min=" + plan_ul_min +
                ", plan_ul_norm=" + plan_ul_norm +
                ", plan_ul_max=" + plan_ul_max +
                ", app_speedclass=" + app_speedclass +
                ", isSelected=" + isSelected +
                '}';
    }
}
