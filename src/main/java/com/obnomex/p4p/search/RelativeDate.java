/*
 * Parses a span written as a non-negative count followed by a unit letter (d, w, m or y). It moves
 * dates forward or back by that span with java.util.Calendar. addTo and subtractFrom do the
 * shifting, while clampToLatest and clampToEarliest shift and then cap the result at a bound. Each
 * instance reuses one Calendar, so calls on one instance from several threads would interfere.
 */
package com.obnomex.p4p.search;

import java.util.Calendar;
import java.util.Date;

public class RelativeDate {
    public enum RelativeUnit{
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    protected int amount;
    protected RelativeUnit unit;
    /**
     * Created once per instance in the default time zone and locale, and mutated by every shift.
     */
    protected Calendar calendar;

    protected RelativeDate(){
        this.calendar = Calendar.getInstance();
    }

    /**
     * Returns null for null input, a missing or non-numeric count, a negative count or an unknown
     * unit. "3w" gives three weeks, while "5q", "-2d" and "d" give null.
     */
    public static RelativeDate parse(String input){
        RelativeDate date = null;
        if(input!=null){
            date = new RelativeDate();
            try{
                date.amount = Integer.parseInt(input.substring(0, input.length() - 1));
                if(date.amount<0){
                    date=null;
                } else {
                    if(input.endsWith("d")){
                        date.unit=RelativeUnit.DAYS;
                    } else if(input.endsWith("w")){
                        date.unit=RelativeUnit.WEEKS;
                    } else if(input.endsWith("m")){
                        date.unit=RelativeUnit.MONTHS;
                    } else if(input.endsWith("y")){
                        date.unit=RelativeUnit.YEARS;
                    } else {
                        date=null;
                    }
                }
            } catch(Throwable ignored){
                date=null;
            }

        }

        return date;
    }

    public Date addTo(Date date){
        switch(unit){
            case DAYS:
                calendar.setTime(date);
                calendar.add(Calendar.DAY_OF_YEAR, amount);
                date = calendar.getTime();
                break;
            // Calendar adds whole weeks, so one week is seven days.
            case WEEKS:
                calendar.setTime(date);
                calendar.add(Calendar.WEEK_OF_YEAR, amount);
                date = calendar.getTime();
                break;
            // Calendar pins the day of month when the target month is shorter; the 31st plus one
            // month lands on the last day of a 30-day month.
            case MONTHS:
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, amount);
                date = calendar.getTime();
                break;
            case YEARS:
                calendar.setTime(date);
                calendar.add(Calendar.YEAR, amount);
                date = calendar.getTime();
                break;
        }

        return date;
    }

    public Date subtractFrom(Date date){
        switch(unit){
            case DAYS:
                calendar.setTime(date);
                calendar.add(Calendar.DAY_OF_YEAR, -amount);
                date = calendar.getTime();
                break;
            case WEEKS:
                calendar.setTime(date);
                calendar.add(Calendar.WEEK_OF_YEAR, -amount);
                date = calendar.getTime();
                break;
            case MONTHS:
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, -amount);
                date = calendar.getTime();
                break;
            case YEARS:
                calendar.setTime(date);
                calendar.add(Calendar.YEAR, -amount);
                date = calendar.getTime();
                break;
        }

        return date;
    }

    public Date clampToLatest(Date date, Date latest){
        date = addTo(date);
        if(date.after(latest)){
            date=latest;
        }
        return date;
    }

    /**
     * The bound comes first here but second in clampToLatest. The date is moved back by the span
     * and replaced by earliest if it falls before it.
     */
    public Date clampToEarliest(Date earliest, Date date){
        date = subtractFrom(date);
        if(date.before(earliest)){
            date=earliest;
        }
        return date;
    }
}
