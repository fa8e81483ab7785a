/*
 * Read-only holders for province and city data: a ProvinceList wraps the provinces, each
 * ProvinceInfo carries its cities, and each CityInfo names its province. The fields have getters
 * but no setters, and nothing in these classes assigns them, so their values must be filled from
 * outside.
 */
package edu.zenveza.learningmachineandroidapp.test;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class ProvinceInfo implements Serializable {
    private String id;
    private String name;
    private List<CityInfo> cityList;

    @Override
    public String toString() {
        // cityList prints through its own toString, which calls CityInfo.toString for each
        // element; a null list prints as null.
        return "ProvinceInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", cityList=" + cityList +
                '}';
    }

    public List<CityInfo> getCityList() {
        return cityList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Keep
    public static class CityInfo implements Serializable {
        private String id;
        private String name;
        private String province;

        @Override
        public String toString() {
            return "CityInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", province='" + province + '\'' +
                    '}';
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getProvince() {
            return province;
        }
    }

    @Keep
    public static class ProvinceList implements Serializable {
        public List<ProvinceInfo> provinceList;
    }
}
