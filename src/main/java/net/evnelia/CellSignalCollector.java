/*
 * Fills a CellSignalInfo with serving-cell identity and radio signal readings for LTE and NR,
 * starting from a SignalStrength snapshot the caller supplies. collect creates a fresh holder and
 * passes it to fillSignal, which chooses its source by API level. Before Android Q it reads LTE
 * values through ReflectUtils lookups on SignalStrength. On Q and later it reads cell identity
 * from TelephonyManager.getAllCellInfo, but only when fine location is granted, and then reads
 * per-technology strengths from SignalStrength.getCellSignalStrengths. Any field that no branch
 * reaches keeps the holder's zero default.
 */
package net.evnelia;

import app.util.PlatformCheck;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.List;

public class CellSignalCollector {
    /**
     * Returns a new holder even when nothing could be read, in which case all its fields stay 0.
     */
    public static CellSignalInfo collect(Context context, TelephonyManager telephonyManager, int simId, SignalStrength signalStrength) {
        CellSignalInfo cellSignalInfo = new CellSignalInfo();
        fillSignal(context, telephonyManager, simId, signalStrength, cellSignalInfo);
        return cellSignalInfo;
    }


    //获取信号强度信息
    public static void fillSignal(Context context, TelephonyManager telephonyManager, int simId, SignalStrength signalStrength, CellSignalInfo cellSignalInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Pre-Q path: each value is looked up through ReflectUtils using a getter name and a
            // field name. RSSI is not read on this path; it is filled with the RSRP value instead.
            cellSignalInfo.setLteRsrp(ReflectUtils.invokeOrReadField(SignalStrength.class, signalStrength, Integer.class, "getLteRsrp", "mLteRsrp"));
            cellSignalInfo.setLteRssi(cellSignalInfo.getLteRsrp());
            cellSignalInfo.setLteRsrq(ReflectUtils.invokeOrReadField(SignalStrength.class, signalStrength, Integer.class, "getLteRsrq", "mLteRsrq"));
            cellSignalInfo.setLteRssnr(ReflectUtils.invokeOrReadField(SignalStrength.class, signalStrength, Integer.class, "getLteRssnr", "mLteRssnr"));
            cellSignalInfo.setLteCqi(ReflectUtils.invokeOrReadField(SignalStrength.class, signalStrength, Integer.class, "getLteCqi", "mLteCqi"));
        } else {
            // Any exception in the Q+ path is printed and swallowed, so the holder keeps whatever
            // was set before the failure.
            try {
                // API 29 及以上通过 CellInfo 获取小区标识
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Only the first NR or LTE entry in the list is used, because the loop stops
                    // there. The order of the returned list therefore decides which cell's
                    // identity is kept, and other cell types are passed over.
                    List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                    if (cellInfo != null && cellInfo.size() > 0) {
                        for (int i = 0; i < cellInfo.size(); i++) {
                            CellInfo cf = cellInfo.get(i);

                            if (cf instanceof CellInfoNr) {
                                CellInfoNr cellInfoNr = (CellInfoNr) cf;
                                CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
                                cellSignalInfo.setNrTac(cellIdentityNr.getTac());
                                cellSignalInfo.setNrPci(cellIdentityNr.getPci());
                                // getNci returns a long, and the cast keeps only its low 32 bits.
                                cellSignalInfo.setNrCi((int) cellIdentityNr.getNci());
                                cellSignalInfo.setNetType(20);
                                break;
                            } else if (cf instanceof CellInfoLte) {
                                CellInfoLte cellInfoLte = (CellInfoLte) cf;
                                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                                cellSignalInfo.setLteTac(cellIdentityLte.getTac());
                                cellSignalInfo.setLtePci(cellIdentityLte.getPci());
                                cellSignalInfo.setLteCi(cellIdentityLte.getCi());
                                cellSignalInfo.setNetType(13);
                                break;
                            }
                        }
                    }
                }
                // This step does not depend on the permission check above; it reads only the
                // SignalStrength object passed in.
                List<CellSignalStrength> arr = signalStrength.getCellSignalStrengths();
                //信号强度
                if (arr != null && arr.size() > 0) {

                    // An NR entry ends the loop but an LTE entry does not, so later LTE entries
                    // overwrite earlier ones. Example with the order LTE then NR: the LTE fields
                    // and net type 13 are set first. The NR fields are then added, and net type
                    // stays 13 because it is no longer 0.
                    for (CellSignalStrength css : arr) {
                        if (css instanceof CellSignalStrengthNr) {
                            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) css;
                            cellSignalInfo.setNrRsrp( cellSignalStrengthNr.getSsRsrp());
                            cellSignalInfo.setNrRsrq( cellSignalStrengthNr.getSsRsrq());
                            cellSignalInfo.setNrSinr( cellSignalStrengthNr.getSsSinr());
                            // Net type 20 is set here only when neither the identity step nor an
                            // earlier entry has set a type.
                            if (cellSignalInfo.getNetType()==0){
                                cellSignalInfo.setNetType(20);
                            }
                            break;
                        } else if (css instanceof CellSignalStrengthLte) {
                            CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) css;
                            int lteRssi = cellSignalStrengthLte.getRssi();
                                if (PlatformCheck.needsLteRssiCorrection()) {
                                    // Corrected RSSI is RSSI plus (-100 minus RSRQ). For RSSI -70
                                    // and RSRQ -10 that gives -70 + (-90) = -160.
                                    lteRssi = cellSignalStrengthLte.getRssi() + (-100 -cellSignalStrengthLte.getRsrq());
                                }

                            cellSignalInfo.setLteRssi( lteRssi);
                            cellSignalInfo.setLteRsrp( cellSignalStrengthLte.getRsrp());
                            cellSignalInfo.setLteRsrq( cellSignalStrengthLte.getRsrq());
                            cellSignalInfo.setLteRssnr( cellSignalStrengthLte.getRssnr());
                            cellSignalInfo.setLteCqi( cellSignalStrengthLte.getCqi());
                            cellSignalInfo.setNetType(13);

                        }
                    }
                    // Returning here or falling out of the try has the same effect. A null or
                    // empty list just leaves the strength fields at 0.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
