/*
 * Serializable health-article item whose title, img and curl names match the keys of the promoted
 * item HealthyServer.getHealthy inserts; strings start empty and numbers at zero.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class HealthyEntity implements Serializable{

    public String curl = "";
    public String description = "";
    public String img = "";
    public String income = "";
    public String keywords = "";
    public String message = "";
    public String title = "";
    public int count;
    public int fcount;
    public int id;
    public int loreclass;
    public int rcount;
    public long time;
    public int zcount;
}
