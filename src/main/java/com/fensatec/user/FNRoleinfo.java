package com.fensatec.user;

/**
 * The game's role the player logged in with: zone, role and the zone's region.
 */
public class FNRoleinfo {
    public String ZoneId = "";
    public String RoleId = "";
    private String zoneRegion = "";

    public FNRoleinfo() {
    }

    public FNRoleinfo(String zoneId, String roleId, String zoneRegion) {
        this.ZoneId = zoneId == null ? "" : zoneId;
        this.RoleId = roleId == null ? "" : roleId;
        this.zoneRegion = zoneRegion == null ? "" : zoneRegion;
    }

    public String getZoneRegion() {
        return zoneRegion;
    }

    @Override
    public String toString() {
        return "FNRoleinfo{ZoneId='" + ZoneId + "', RoleId='" + RoleId + "', zoneRegion='" + zoneRegion + "'}";
    }
}
