/*
 * Shows air-quality readings in a list, one row per AirQualityBean, with a value, a unit and a
 * name. setList swaps in the data and redraws. The row count is zero until a list is set. Each
 * row's holder casts its bean and fills the three text views.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;

import java.util.List;

/**
 * The list is null until setList is called, and getItemCount guards against that.
 */
public class AirQualityAdapter extends BaseViewAdapter {

    private List<AirQualityBean> list;
    public AirQualityAdapter(Context context) {
        super(context);
    }
    /**
     * Keeps the caller's list as given and redraws every row, so rows show the new readings.
     */
    public void setList(List<AirQualityBean> airQualityBeans){
    this.list = airQualityBeans;
    this.notifyDataSetChanged();

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(this.context,this,View.inflate(this.context, R.layout.airquality_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The bean at this position goes to the holder, which casts it back to AirQualityBean.
        holder.refreshUi(position,list.get(position));
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    class AirQualityViewHolder extends BaseViewHolder{
        TextView airquality_tv;
        TextView airquality_unit_tv;
        TextView airquality_title_tv;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            airquality_tv = getView(itemView,R.id.airquality_tv);
            airquality_unit_tv=getView(itemView,R.id.airquality_unit_tv);
            airquality_title_tv=getView(itemView,R.id.airquality_title_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            AirQualityBean airQualityBean = (AirQualityBean) baseBean;
            // A value ending in ".0" is shown without it, so "25.0" becomes "25", while "25.5"
            // stays as it is.
            airquality_tv.setText(airQualityBean.value.endsWith(".0")?airQualityBean.value.replace(".0",""):airQualityBean.value);
            airquality_unit_tv.setText(airQualityBean.unit);
            airquality_title_tv.setText(airQualityBean.name);

        }
    }
}
