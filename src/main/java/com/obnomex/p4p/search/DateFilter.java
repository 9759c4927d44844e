/*
 * Turns a comma-separated list of relative-range codes into date filters and computes each
 * filter's start date, end date and display label. parseList reads codes such as "0", "0d", "1d",
 * "7d", "2w", "3m" or "1y" into a unit and an amount, and every filter shares the same outer start
 * and end dates. getStartDate and getEndDate derive the actual range from those bounds by counting
 * back from the start of the end date's day. Week, month and year ranges go through RelativeDate
 * and never reach earlier than the outer start date.
 */
package com.obnomex.p4p.search;

import android.content.Context;

import de.sz.obnomex.R;

import com.obnomex.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateFilter{

    public enum DateFilterType{

        ALL_VALID_DATES,
        TODAY,
        YESTERDAY,
        XDAYS,
        XWEEKS,
        XMONTHS,
        XYEARS
    }

    /**
     * Kind of range; together with amount it decides which bounds getStartDate and getEndDate
     * return.
     */
    protected DateFilterType unit;
    /**
     * Count of days, weeks, months or years; 0 for the fixed kinds.
     */
    protected int amount;
    /**
     * Earliest allowed date. It is returned unchanged for ALL_VALID_DATES and serves as the lower
     * clamp for week, month and year ranges.
     */
    protected Date startDate;
    protected Date endDate;

    protected DateFilter(DateFilterType unit, int amount,Date startDate,Date endDate){
        this.unit = unit;
        this.amount=amount;
        this.startDate=startDate;
        this.endDate=endDate;
    }

    /**
     * Never returns null: a null list, a token with a non-numeric prefix or an unknown suffix is
     * dropped silently, so "0,xd,7d,5q" yields two filters, all dates and seven days. Tokens are
     * not trimmed, so " 7d" fails to parse and is dropped. Tokens keep their list order, and
     * duplicates are kept.
     */
    public static List<DateFilter> parseList(String list, Date startDate, Date endDate){
        List<DateFilter> filters = new ArrayList<>();

        try{
            String[] parts = list.split(",");

            for(int index=0; index<parts.length; ++index){
                String part = parts[index];
                DateFilter filter = null;
                try{

                    // The exact codes are tested before the suffix cases, so "1d" becomes
                    // YESTERDAY rather than a one-day XDAYS filter, and "0d" becomes TODAY.
                    if(part.equals("0")){
                        filter = new DateFilter(DateFilterType.ALL_VALID_DATES,0,startDate,endDate);
                    }else if(part.equals("0d")){
                        filter = new DateFilter(DateFilterType.TODAY,0,startDate,endDate);
                    }else if(part.equals("1d")){
                        filter = new DateFilter(DateFilterType.YESTERDAY,0,startDate,endDate);
                    } else if(part.endsWith("d")){

                        int amount = Integer.parseInt(part.substring(0, part.length() - 1));
                        filter = new DateFilter(DateFilterType.XDAYS,amount,startDate,endDate);


                    } else if(part.endsWith("w")){
                        int amount = Integer.parseInt(part.substring(0, part.length() - 1));
                        filter = new DateFilter(DateFilterType.XWEEKS,amount,startDate,endDate);


                    } else if(part.endsWith("m")){
                        int amount = Integer.parseInt(part.substring(0, part.length() - 1));
                        filter = new DateFilter(DateFilterType.XMONTHS,amount,startDate,endDate);


                    } else if(part.endsWith("y")){
                        int amount = Integer.parseInt(part.substring(0, part.length() - 1));
                        filter = new DateFilter(DateFilterType.XYEARS,amount,startDate,endDate);

                    }

                    if(filter!=null){

                        filters.add(filter);
                    }

                } catch(Throwable ignored){}
            }

        } catch(Throwable ignored){}

        return filters;
    }



    /**
     * For ALL_VALID_DATES the outer end date is returned as given. YESTERDAY ends at the start of
     * the previous day, and every other kind ends at the start of the end date's day.
     */
    public Date getEndDate(){
        Date date = this.endDate;

        switch(unit){
            case ALL_VALID_DATES:
                break;
            case TODAY:
                date = DateUtil.startOfDay(this.endDate);
                break;
            case YESTERDAY:
                // Calendar.getInstance works in the device's default time zone, so the one-day
                // step follows local calendar days.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtil.startOfDay(this.endDate));
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                date = calendar.getTime();
                break;
            case XDAYS:
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
                date = DateUtil.startOfDay(this.endDate);
                break;
        }

        return date;
    }

    /**
     * Days always use the plural format with the amount, while weeks, months and years switch to a
     * singular string when the amount is 1.
     */
    public String getLabel(Context context){
        String label="";


        switch(unit){
            case ALL_VALID_DATES:
                label = context.getString(R.string.filterAllDates);
                break;
            case TODAY:
                label = context.getString(R.string.filterToday);
                break;
            case YESTERDAY:
                label = context.getString(R.string.filterYesterday);
                break;
            case XDAYS:
                label=context.getString(R.string.filterXDays, amount);
                break;
            case XWEEKS:
                if(amount==1){
                    label=context.getString(R.string.filterOneWeek);
                } else {
                    label=context.getString(R.string.filterXWeeks, amount);
                }
                break;
            case XMONTHS:
                if(amount==1){
                    label=context.getString(R.string.filterOneMonth);
                } else {
                    label=context.getString(R.string.filterXMonths, amount);
                }
                break;
            case XYEARS:
                if(amount==1){
                    label=context.getString(R.string.filterOneYear);
                } else {
                    label=context.getString(R.string.filterXYears, amount);
                }
                break;
        }

        return label;
    }

    /**
     * For XDAYS with amount 7 the result is the start of the end date's day minus seven calendar
     * days. ALL_VALID_DATES returns the outer start date, and TODAY and YESTERDAY return the same
     * values as getEndDate.
     */
    public Date getStartDate(){
        Date date = this.startDate;

        switch(unit){
            case ALL_VALID_DATES:
                break;
            case TODAY:
                date = DateUtil.startOfDay(this.endDate);
                break;
            case YESTERDAY:
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtil.startOfDay(this.endDate));
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                date = calendar.getTime();
                break;
            case XDAYS:
                Calendar days = Calendar.getInstance();
                days.setTime(DateUtil.startOfDay(this.endDate));
                days.add(Calendar.DAY_OF_YEAR, -amount);
                date = days.getTime();
                break;
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
                // Rebuilds a code such as "3m" from the unit and amount so RelativeDate can parse
                // it. The result is the start of the end date's day minus that span, raised to
                // startDate if it would fall before it.
                String suffix = unit == DateFilterType.XWEEKS ? "w" : unit == DateFilterType.XMONTHS ? "m" : "y";
                date = RelativeDate.parse(amount + suffix).clampToEarliest(this.startDate, DateUtil.startOfDay(this.endDate));
                break;
        }


        return date;
    }
}
