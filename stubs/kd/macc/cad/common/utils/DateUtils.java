// Stand-in for Kingdee's kd.macc.cad.common.utils.DateUtils: today's date and the "never expires" date.
// Reads: no data (the system clock).
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00:00. */
    public static Date getCurrentSystemDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The expiry date of a version that never expires: 2999-12-31 00:00:00 (write "2999-12-31" in data). */
    public static Date getDeFaultExpDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31, 0, 0, 0);
        return c.getTime();
    }
}
