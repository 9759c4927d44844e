/*
 * Parcelable search filter holding access and format type, a date range, group selections and two
 * include flags. It also keeps the original dates, which hasDateChange compares against.
 * FilterBuilder copies a filter into a working instance, changes it through chained setters, and
 * reports isModified by comparing against the original with equals. build returns the working
 * instance itself, so later builder calls still change a filter already handed out. Parcel writing
 * and reading must keep the same field order.
 */
package com.obnomex.p4p.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Group;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TMGSFilter
        implements Parcelable {
    public enum AccessType {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public enum FormatType {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    protected AccessType accessType;
    protected FormatType formatType;
    protected Date startDate;
    protected Date endDate;
    /**
     * The no-arg constructor points these at the same Date objects as the current dates.
     * hasDateChange compares against them.
     */
    protected Date originalStartDate;
    protected Date originalEndDate;
    /**
     * Keyed by group id. The builder's setters store only true and delete on deselect, so each
     * entry marks a selected group.
     */
    protected SparseBooleanArray selectedFlags;
    protected boolean includeNew;
    protected boolean includeRead;

    /**
     * Copied and parcelled with the filter, but not part of equals or hashCode.
     */
    protected ArrayList<Integer> selectedIds;

    protected TMGSFilter() {
        accessType = AccessType.ALL_ISSUES;
        formatType = FormatType.ALL_ISSUES;
        // Both ends of the range start at the app's current time.
        startDate  = App.getInstance().getNow();
        endDate    = App.getInstance().getNow();

        originalStartDate = startDate;
        originalEndDate   = endDate;

        selectedFlags = new SparseBooleanArray();
        includeNew = false;
        includeRead = false;

        selectedIds   = new ArrayList<Integer>();
    }

    public Date getEndDate() {
        return endDate;
    }

    public FormatType getFormatType() {
        return formatType;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean getIncludeNew() {
        return includeNew;
    }

    public boolean getIncludeRead() {
        return includeRead;
    }

    /**
     * Dates, flags and ids are copied, so builder edits on the copy leave the source filter
     * unchanged.
     */
    protected TMGSFilter(TMGSFilter copyFilter) {
        accessType        = copyFilter.accessType;
        formatType        = copyFilter.formatType;
        startDate         = new Date(copyFilter.startDate.getTime());
        originalStartDate = new Date(copyFilter.originalStartDate.getTime());
        endDate           = new Date(copyFilter.endDate.getTime());
        originalEndDate   = new Date(copyFilter.originalEndDate.getTime());
        selectedFlags     = copyFilter.selectedFlags.clone();
        includeNew        = copyFilter.includeNew;
        includeRead       = copyFilter.includeRead;
        selectedIds       = new ArrayList<Integer>(copyFilter.selectedIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if ((obj == null) || (getClass() != obj.getClass())) { return false; }

        TMGSFilter filter = (TMGSFilter)obj;

        // Only access type, format type, the two dates and the selection flags are compared.
        // Changing includeNew, includeRead, selectedIds or the original dates alone makes two
        // filters equal.
        return
            (accessType == filter.accessType) &&
            (formatType == filter.formatType) &&
            (startDate.equals(filter.startDate)) &&
            (endDate.equals(filter.endDate)) &&
            (selectedFlags.equals(filter.selectedFlags))
        ;
    }

    @Override
    public int hashCode() {
        // XORs the same fields equals uses, which keeps equal filters at equal hash codes.
        return
                accessType.hashCode() ^ formatType.hashCode() ^ startDate.hashCode() ^ endDate
                                                                                                .hashCode() ^ selectedFlags.hashCode();
    }

    public boolean hasDateChange() {
        return !startDate.equals(originalStartDate) || !endDate.equals(originalEndDate);
    }

    public FilterBuilder toBuilder() {
        return new FilterBuilder(this);
    }

    public boolean isFiltered() {
        // Only access and format count as filtering here. Dates and group selections do not.
        return
            (accessType != AccessType.ALL_ISSUES) || (formatType != FormatType.ALL_ISSUES);
    }

    public boolean hasSelectedItems() {
        return selectedFlags.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are stored by ordinal, so reordering their constants changes what already
        // parcelled filters read back as. The write order must match the Parcel constructor.
        dest.writeInt(accessType.ordinal());
        dest.writeInt(formatType.ordinal());
        dest.writeLong(startDate.getTime());
        dest.writeLong(originalStartDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeLong(originalEndDate.getTime());
        dest.writeSparseBooleanArray(selectedFlags);
        dest.writeValue(includeNew);
        dest.writeValue(includeRead);
        dest.writeSerializable(selectedIds);
    }

    protected TMGSFilter(Parcel source) {
        accessType        = AccessType.values()[source.readInt()];
        formatType        = FormatType.values()[source.readInt()];
        startDate         = new Date(source.readLong());
        originalStartDate = new Date(source.readLong());
        endDate           = new Date(source.readLong());
        originalEndDate   = new Date(source.readLong());
        selectedFlags     = source.readSparseBooleanArray();
        // readValue returns an Object that is cast to Boolean and then unboxed into the field.
        includeNew        = (Boolean)source.readValue(this.getClass().getClassLoader());
        includeRead       = (Boolean)source.readValue(this.getClass().getClassLoader());
        selectedIds       = (ArrayList<Integer>)source.readSerializable();
    }

    public static final Creator<TMGSFilter> CREATOR =
        new Creator<TMGSFilter>() {
            @Override
            public TMGSFilter createFromParcel(Parcel source) {
                return new TMGSFilter(source);
            }

            @Override
            public TMGSFilter[] newArray(int size) {
                return new TMGSFilter[size];
            }
        };

    public static class FilterBuilder {
        /**
         * The builder keeps the filter it was opened on. working is the copy that all setters
         * change.
         */
        protected TMGSFilter original;
        protected TMGSFilter working;
        /**
         * Time fields are reset once at construction. The Ymd setters then set only year, month
         * and day on it.
         */
        protected Calendar calendar;

        protected boolean accessibleOnly;
        protected boolean downloadedOnly;

        public FilterBuilder() {
            this.original = new TMGSFilter();
            this.working  = new TMGSFilter();

            this.calendar = Calendar.getInstance();

            com.obnomex.util.DateUtil.resetTime(this.calendar);
        }

        public FilterBuilder(TMGSFilter original) {
            this.original = original;
            this.working  = new TMGSFilter(original);

            this.calendar = Calendar.getInstance();

            com.obnomex.util.DateUtil.resetTime(this.calendar);
        }

        public TMGSFilter build() {
            // the download/access flags narrow an unrestricted access type
            if (working.accessType == AccessType.ALL_ISSUES) {
                if (downloadedOnly) {
                    working.accessType = AccessType.DOWNLOADED_ISSUES;
                } else if (accessibleOnly) {
                    working.accessType = AccessType.ACCESSIBLE_ISSUES;
                }
            }
            return working;
        }

        public boolean isModified() {
            // The access flags are applied only in build. Before that call, setting them alone
            // does not count as a change.
            return !working.equals(original);
        }

        public Date getEndDate() {
            return working.endDate;
        }

        public Date getStartDate() {
            return working.startDate;
        }

        public boolean isItemSelected(Group group) {
            return working.selectedFlags.get(group.getGroupId(), false);
        }

        public FilterBuilder clampStartDate(RelativeDate relativeDate) {
            if (relativeDate != null) {
                Date actualDate = relativeDate.clampToEarliest(getStartDate(), getEndDate());

                // The start is replaced only when the returned date is later, so clamping never
                // moves it earlier.
                if (actualDate.after(getStartDate())) {
                    setStartDate(actualDate);
                }
            }
            return this;
        }

        public FilterBuilder clampEndDate(RelativeDate relativeDate) {
            if (relativeDate != null) {
                Date actualDate = relativeDate.clampToLatest(getStartDate(), getEndDate());

                // The end is replaced only when the returned date is earlier, so clamping never
                // moves it later.
                if (actualDate.before(getEndDate())) {
                    setEndDate(actualDate);
                }
            }

            return this;
        }

        public FilterBuilder clearSelectedItems() {
            return setSelectedItems(new ArrayList<Group>());
        }

        public FilterBuilder setSelectedItems(List<Group> selectedItems) {
            // Replaces rather than adds: earlier flags are cleared first, and an empty list leaves
            // no group selected.
            working.selectedFlags.clear();
            Iterator<Group> iterator = selectedItems.iterator();
            while (iterator.hasNext()) {
                Group group = iterator.next();
                working.selectedFlags.put(group.getGroupId(), true);
            }
            return this;
        }

        public FilterBuilder setEndDateYmd(int year, int month, int day) {
            // The month is zero-based, so June is passed as 5.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            return setEndDate(calendar.getTime());
        }

        public FilterBuilder setEndDate(Date date) {
            // The date is passed through DateUtil.startOfDay before it is stored.
            working.endDate = com.obnomex.util.DateUtil.startOfDay(date);
            return this;
        }

        public FilterBuilder setAccessibleOnly(boolean accessibleOnly) {
            this.accessibleOnly = accessibleOnly;
            return this;
        }

        public FilterBuilder setDownloadedOnly(boolean downloadedOnly) {
            this.downloadedOnly = downloadedOnly;
            return this;
        }

        public FilterBuilder setSelectedId(int groupId, boolean selected) {
            if (selected) {
                // Deselecting deletes the key instead of storing false, so hasSelectedItems counts
                // only selected groups.
                working.selectedFlags.put(groupId, selected);
            } else {
                working.selectedFlags.delete(groupId);
            }
            return this;
        }

        public FilterBuilder setItemSelected(Group group, boolean selected) {
            if (selected) {
                working.selectedFlags.put(group.getGroupId(), selected);
            } else {
                working.selectedFlags.delete(group.getGroupId());
            }
            return this;
        }

        public FilterBuilder setFormatType(FormatType formatType) {
            working.formatType = formatType;
            return this;
        }

        public FilterBuilder setFormat(String format) {
            // Matching is exact and case-sensitive: "PDF" or any other value falls back to
            // ALL_ISSUES. A null format throws on the equals call.
            if (format.equals("pdf")) {
                working.formatType = FormatType.PDF_ISSUES;
            } else if (format.equals("html")) {
                working.formatType = FormatType.HTML_ISSUES;
            } else {
                working.formatType = FormatType.ALL_ISSUES;
            }
            return this;
        }

        public FilterBuilder setAccessType(AccessType accessType) {
            working.accessType = accessType;
            return this;
        }

        public FilterBuilder setStartDateYmd(int year, int month, int day) {
            // The month is zero-based, as in setEndDateYmd.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            return setStartDate(calendar.getTime());
        }

        public FilterBuilder setStartDate(Date date) {
            working.startDate = com.obnomex.util.DateUtil.startOfDay(date);
            return this;
        }

        public FilterBuilder clearSelection() {
            working.selectedFlags.clear();
            return this;
        }
    }
}
