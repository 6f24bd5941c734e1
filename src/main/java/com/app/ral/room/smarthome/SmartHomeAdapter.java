package com.app.ral.room.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Rows of the smart-home device screen. Row 0 shows the device image; row i + 1 shows property i
 * with its current value and, when the property is writable ("rw"), a control that sends the new
 * value to the device: a switch for bool, a choice list for enum, and -/+ buttons for int and
 * double (by the "step" of its dataType, kept within "min" and "max").
 * <p>
 * getView binds into the convertView it is given, because the activity re-runs it on an existing
 * row to refresh a single property.
 */
public class SmartHomeAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PROPERTY = 1;

    private Context context;
    private List<PropertyBean> properties;
    private String imageUrl;
    private String deviceNo;

    /**
     * The int argument mirrors ArrayAdapter's constructor; rows use their own layouts, so it is
     * not used.
     */
    public SmartHomeAdapter(Context context, int resource, List<PropertyBean> properties) {
        this.context = context;
        this.properties = properties;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    @Override
    public int getCount() {
        // One header row plus one row per property; with no list only the header is shown.
        return properties == null ? 1 : properties.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no item; property rows are offset by one.
        return position == 0 ? null : properties.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so a header view is never handed back as the convertView of a property
        // row or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_PROPERTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A header view only comes back for the header, so it needs no tag or holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.smarthome_header_item, parent, false);
            }
            ImageView device_img = convertView.findViewById(R.id.device_img);
            Glide.with(context).load(imageUrl).into(device_img);
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.smarthome_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Row i + 1 shows property i.
        holder.bind(properties.get(position - 1));
        return convertView;
    }

    class ViewHolder {
        TextView name_tv;
        TextView value_tv;
        TextView minus_btn;
        TextView plus_btn;
        TextView select_btn;
        Switch switch_btn;

        ViewHolder(View itemView) {
            name_tv = itemView.findViewById(R.id.text);
            value_tv = itemView.findViewById(R.id.value_tv);
            minus_btn = itemView.findViewById(R.id.minus_btn);
            plus_btn = itemView.findViewById(R.id.plus_btn);
            select_btn = itemView.findViewById(R.id.select_btn);
            switch_btn = itemView.findViewById(R.id.switch_btn);
        }

        void bind(final PropertyBean prop) {
            // type is null when dataType is missing; then no control shows and the value is shown
            // as is.
            String type = getType(prop);
            boolean writable = "rw".equals(prop.accessMode);
            name_tv.setText(prop.name);
            value_tv.setText(getValueText(prop, type));

            // Read-only properties and unknown types show no control at all.
            boolean isBool = writable && "bool".equals(type);
            boolean isEnum = writable && "enum".equals(type);
            boolean isNumber = writable && ("int".equals(type) || "double".equals(type));
            // Every control's visibility is set on each bind, because a row view is reused for
            // other properties.
            switch_btn.setVisibility(isBool ? View.VISIBLE : View.GONE);
            select_btn.setVisibility(isEnum ? View.VISIBLE : View.GONE);
            minus_btn.setVisibility(isNumber ? View.VISIBLE : View.GONE);
            plus_btn.setVisibility(isNumber ? View.VISIBLE : View.GONE);

            if (isBool) {
                // The listener is removed while the stored value is shown, so only the user's
                // toggle sends a command.
                switch_btn.setOnCheckedChangeListener(null);
                switch_btn.setChecked(toBool(prop.value));
                switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // prop.value only changes once the server accepts, so this sends the
                        // inverse of the last confirmed value.
                        setProperty(prop, !toBool(prop.value));
                    }
                });
            }
            if (isEnum) {
                select_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseElement(prop);
                    }
                });
            }
            if (isNumber) {
                minus_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stepNumber(prop, -1);
                    }
                });
                plus_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stepNumber(prop, 1);
                    }
                });
            }
        }
    }

    /**
     * Lists the enum elements by text; the chosen element's value is sent.
     */
    private void chooseElement(final PropertyBean prop) {
        final List<Map<String, Object>> elements = getElements(prop);
        // With no elements there is nothing to pick and the tap is ignored.
        if (elements == null || elements.isEmpty()) return;
        String[] texts = new String[elements.size()];
        // -1 leaves no item checked when the current value matches none of the elements.
        int checked = -1;
        String current = formatValue(prop.value);
        for (int i = 0; i < elements.size(); i++) {
            texts[i] = String.valueOf(elements.get(i).get("text"));
            // Compared through formatValue so that a Double 1.0 matches an element value of 1.
            if (formatValue(elements.get(i).get("value")).equals(current)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(prop.name)
                .setSingleChoiceItems(texts, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The element's value is sent, not its text.
                        setProperty(prop, elements.get(which).get("value"));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds or subtracts one step, kept within min and max; nothing is sent at a limit.
     */
    private void stepNumber(PropertyBean prop, int direction) {
        Map<String, Object> dataType = prop.dataType;
        double step = toDouble(dataType.get("step"), 1);
        Object minObj = dataType.get("min");
        Object maxObj = dataType.get("max");
        // With no value, counting starts at min, or at 0 without a min. Example: min 16, no value,
        // step 1, plus gives 17.
        double current = toDouble(prop.value, minObj == null ? 0 : toDouble(minObj, 0));
        // BigDecimal keeps decimal steps exact: 0.1 plus 0.2 gives 0.3, not 0.30000000000000004.
        double next = BigDecimal.valueOf(current).add(BigDecimal.valueOf(step * direction)).doubleValue();
        // A max that cannot be parsed falls back to next itself, so next stays unchanged.
        if (maxObj != null && next > toDouble(maxObj, next)) next = toDouble(maxObj, next);
        if (minObj != null && next < toDouble(minObj, next)) next = toDouble(minObj, next);
        // At a limit the clamp returns current. Example: max 30, value 30, plus gives 31, which is
        // clamped to 30, so nothing is sent.
        if (next == current) return;
        // int properties are sent rounded to an Integer, all others as a Double.
        Object value = "int".equals(getType(prop)) ? (Object) Integer.valueOf((int) Math.round(next)) : (Object) Double.valueOf(next);
        setProperty(prop, value);
    }

    private void setProperty(final PropertyBean prop, final Object value) {
        // deviceNo is whatever setDeviceNo last stored; the box is the one selected app-wide.
        SmartHomeBiz.setDeviceProperty(context, App.selectBoxDeviceNo, deviceNo, prop.id, value, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int code, String msg, String data) {
                if (code != 0) {
                    Toast.makeText(context, "更新状态失败，原因是" + msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Only a success changes the stored value; the rows are redrawn from it in
                    // both cases.
                    prop.value = value;
                }
                // Redraws the rows; after a failure this puts the control back to the stored
                // value.
                notifyDataSetChanged();
            }
        });
    }

    private static String getType(PropertyBean prop) {
        // Assumes "type" in the parsed map is a String.
        return prop.dataType == null ? null : (String) prop.dataType.get("type");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getElements(PropertyBean prop) {
        return prop.dataType == null ? null : (List<Map<String, Object>>) prop.dataType.get("elements");
    }

    private static String getValueText(PropertyBean prop, String type) {
        // A missing value shows as "--" whatever the type.
        if (prop.value == null) return "--";
        if ("bool".equals(type)) {
            return toBool(prop.value) ? "开" : "关";
        }
        if ("enum".equals(type)) {
            List<Map<String, Object>> elements = getElements(prop);
            String current = formatValue(prop.value);
            if (elements != null) {
                for (Map<String, Object> element : elements) {
                    if (formatValue(element.get("value")).equals(current)) {
                        return String.valueOf(element.get("text"));
                    }
                }
            }
            // An enum value that matches no element shows as the raw value.
            return current;
        }
        Object unit = prop.dataType == null ? null : prop.dataType.get("unit");
        // The unit is appended with no space: a value of 26.0 with unit "%" shows "26%".
        return formatValue(prop.value) + (unit == null ? "" : String.valueOf(unit));
    }

    /**
     * Numbers without a fraction show without ".0" (JSON numbers arrive as Double), so 1.0 and
     * "1" compare equal.
     */
    private static String formatValue(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Whole numbers drop the fraction: 25.0 gives "25". The infinity check keeps infinite
            // values out of the long conversion.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
            // Other values lose trailing zeros in plain notation: 25.50 gives "25.5".
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        // Strings come back unchanged; null gives "null".
        return String.valueOf(value);
    }

    private static boolean toBool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // Any non-zero number counts as true.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        // Only "true" in any case or "1" count as true; null and everything else are false.
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    private static double toDouble(Object value, double def) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            // Numeric strings such as "21.5" parse; null and text fall back to def.
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
