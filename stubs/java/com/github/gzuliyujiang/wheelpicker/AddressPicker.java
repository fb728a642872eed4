// Stand-in for AddressPicker (com.github.gzuliyujiang.wheelpicker): province and city wheels (mainland provinces, main cities, GB/T 2260 codes); OK reports the choice.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AddressPicker extends WheelDialog {

    public interface OnAddressPickedListener {
        void onAddressPicked(Area province, Area city, Area county);
    }

    public static class Area {
        private final String code, name;
        final List<Area> children = new ArrayList<>();

        Area(String entry) {
            code = entry.substring(0, 6);
            name = entry.substring(6);
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final String DATA = "110000北京市,110100北京市;120000天津市,120100天津市;130000河北省,130100石家庄市,130200唐山市,130600保定市;"
            + "140000山西省,140100太原市;150000内蒙古自治区,150100呼和浩特市,150200包头市;210000辽宁省,210100沈阳市,210200大连市;"
            + "220000吉林省,220100长春市,220200吉林市;230000黑龙江省,230100哈尔滨市;310000上海市,310100上海市;"
            + "320000江苏省,320100南京市,320200无锡市,320400常州市,320500苏州市,320600南通市;"
            + "330000浙江省,330100杭州市,330200宁波市,330300温州市,330400嘉兴市,330600绍兴市,330700金华市;340000安徽省,340100合肥市;"
            + "350000福建省,350100福州市,350200厦门市,350500泉州市;360000江西省,360100南昌市;370000山东省,370100济南市,370200青岛市,370600烟台市;"
            + "410000河南省,410100郑州市,410300洛阳市;420000湖北省,420100武汉市;430000湖南省,430100长沙市;"
            + "440000广东省,440100广州市,440300深圳市,440400珠海市,440600佛山市,441300惠州市,441900东莞市,442000中山市;"
            + "450000广西壮族自治区,450100南宁市,450200柳州市,450300桂林市;460000海南省,460100海口市,460200三亚市;500000重庆市,500100重庆市;"
            + "510000四川省,510100成都市;520000贵州省,520100贵阳市;530000云南省,530100昆明市;540000西藏自治区,540100拉萨市;610000陕西省,610100西安市;"
            + "620000甘肃省,620100兰州市;630000青海省,630100西宁市;640000宁夏回族自治区,640100银川市;650000新疆维吾尔自治区,650100乌鲁木齐市";

    private final List<Area> provinces = new ArrayList<>();
    private final WheelView first, second, third;
    private OnAddressPickedListener listener;

    public AddressPicker(Activity activity) {
        super(activity);
        for (String p : DATA.split(";")) {
            String[] entries = p.split(",");
            Area province = new Area(entries[0]);
            for (int i = 1; i < entries.length; i++) province.children.add(new Area(entries[i]));
            provinces.add(province);
        }
        first = addWheel();
        second = addWheel();
        third = addWheel();
        third.setVisibility(View.GONE);
        first.setOnValueChangedListener((w, o, n) -> {
            second.setItems(provinces.get(n).children, 0);
            linkage();
        });
        second.setOnValueChangedListener((w, o, n) -> linkage());
        select(0, 0);
    }

    private void select(int province, int city) {
        first.setItems(provinces, province);
        second.setItems(provinces.get(province).children, city);
        third.setItems(new ArrayList<>(), 0);
    }

    private void linkage() {
        if (wheels.listener != null) wheels.listener.onLinkageSelected(first.getValue(), second.getValue(), third.getValue());
    }

    /** The data holds provinces and cities only, so every mode shows those two wheels. */
    public void setAddressMode(int mode) {
    }

    public void setDefaultValue(String provinceCode, String cityCode, String countyCode) {
        for (int p = 0; p < provinces.size(); p++) {
            if (!provinces.get(p).code.equals(provinceCode)) continue;
            List<Area> cities = provinces.get(p).children;
            int c = 0;
            for (int i = 0; i < cities.size(); i++) if (cities.get(i).code.equals(cityCode)) c = i;
            select(p, c);
        }
    }

    public void setOnAddressPickedListener(OnAddressPickedListener listener) {
        this.listener = listener;
    }

    public WheelLayout getWheelLayout() {
        return wheels;
    }

    public WheelView getFirstWheelView() {
        return first;
    }

    public WheelView getSecondWheelView() {
        return second;
    }

    public WheelView getThirdWheelView() {
        return third;
    }

    @Override
    protected void onOk() {
        Area province = provinces.get(first.getValue());
        // Passes null for the county, while the library in its default mode shows a county wheel
        // and reports the chosen county.
        if (listener != null) listener.onAddressPicked(province, province.children.get(second.getValue()), null);
    }
}
