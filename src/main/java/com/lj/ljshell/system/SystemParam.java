/*
 * Maps the device's Build.MANUFACTURER to one fixed spelling per known vendor, merging brand
 * aliases into a single name, and returns the raw value for any other vendor.
 */
package com.lj.ljshell.system;

import android.os.Build;

// 系统参数：识别手机厂商，SystemPermission按厂商跳转各自的权限页面
public class SystemParam
{
    public SystemParam()
    {
    }

    /**
     * 取得厂商名
     * @return "HuaWei","MeiZu","XiaoMi","SamSung","Sony","LG","Oppo","Vivo","CoolPad","RamOS"之一，其它厂商返回Build.MANUFACTURER
     */
    public String getManufacture()
    {
        // A null manufacturer becomes empty, which matches no case and is returned as the empty
        // string.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Cases match the uppercased value using Locale.ROOT, so any casing of a known name
        // matches the same way on every device locale.
        switch (manufacturer.toUpperCase(java.util.Locale.ROOT))
        {
            case "HUAWEI":
            case "HONOR":
                return "HuaWei";
            case "MEIZU":
                return "MeiZu";
            case "XIAOMI":
                return "XiaoMi";
            case "SAMSUNG":
                return "SamSung";
            case "SONY":
                return "Sony";
            case "LG":
            case "LGE":
                return "LG";
            case "OPPO":
                return "Oppo";
            case "VIVO":
                return "Vivo";
            case "COOLPAD":
            case "YULONG":
                return "CoolPad";
            case "RAMOS":
                return "RamOS";
            default:
                // Unknown vendors come back in their original casing, not the uppercased key.
                return manufacturer;
        }
    }
}
