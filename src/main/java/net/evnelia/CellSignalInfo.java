/*
 * Serializable value holder for one reading of LTE and NR (5G) cell identity and signal values;
 * CellSignalCollector writes it and toString renders it. Every field is a public int starting at
 * 0, and 0 doubles as "not filled", so a reader cannot tell a measured zero from a missing value.
 */
package net.evnelia;

import java.io.Serializable;

public class CellSignalInfo implements Serializable {
    /**
     * CellSignalCollector checks this for 0 to decide whether an NR strength reading may set it.
     * Otherwise the collector stores 13 or 20 here.
     */
    public int netType = 0;
    public int lteCi = 0;

    //lte info
    public int ltePci = 0;
    public int lteTac = 0;
    /**
     * Before Android Q the collector copies lteRsrp into this field. On platforms flagged by
     * PlatformCheck it holds a corrected value rather than the raw RSSI.
     */
    public int lteRssi = 0;
    public int lteRsrp = 0;
    public int lteRsrq = 0;
    public int lteRssnr = 0;
    public int lteCqi = 0;


    //5g info
    public int nrPci = 0;
    /**
     * Holds only the low 32 bits of the NR cell identity, which the collector narrows from a long.
     */
    public int nrCi = 0;
    public int nrTac = 0;
    public int nrRsrp = 0;
    public int nrRsrq = 0;
    public int nrSinr = 0;

    public int getLteCi() {
        return lteCi;
    }

    public void setLteCi(int lteCi) {
        this.lteCi = lteCi;
    }

    public int getLtePci() {
        return ltePci;
    }

    public void setLteCqi(int lteCqi) {
        this.lteCqi = lteCqi;
    }

    public int getLteRsrp() {
        return lteRsrp;
    }

    public void setLtePci(int ltePci) {
        this.ltePci = ltePci;
    }

    public int getLteRsrq() {
        return lteRsrq;
    }

    public void setLteRsrp(int lteRsrp) {
        this.lteRsrp = lteRsrp;
    }

    public int getLteRssi() {
        return lteRssi;
    }

    public void setLteRsrq(int lteRsrq) {
        this.lteRsrq = lteRsrq;
    }

    public int getLteRssnr() {
        return lteRssnr;
    }

    public void setLteRssi(int lteRssi) {
        this.lteRssi = lteRssi;
    }

    public int getLteTac() {
        return lteTac;
    }

    public void setLteRssnr(int lteRssnr) {
        this.lteRssnr = lteRssnr;
    }

    public int getNetType() {
        return netType;
    }

    public void setLteTac(int lteTac) {
        this.lteTac = lteTac;
    }

    public int getNrCi() {
        return nrCi;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public int getNrPci() {
        return nrPci;
    }

    public void setNrCi(int nrCi) {
        this.nrCi = nrCi;
    }

    public int getNrRsrp() {
        return nrRsrp;
    }

    public void setNrPci(int nrPci) {
        this.nrPci = nrPci;
    }

    public int getNrRsrq() {
        return nrRsrq;
    }

    public void setNrRsrp(int nrRsrp) {
        this.nrRsrp = nrRsrp;
    }

    public int getNrSinr() {
        return nrSinr;
    }

    public void setNrRsrq(int nrRsrq) {
        this.nrRsrq = nrRsrq;
    }

    public int getNrTac() {
        return nrTac;
    }

    public void setNrSinr(int nrSinr) {
        this.nrSinr = nrSinr;
    }

    public void setNrTac(int nrTac) {
        this.nrTac = nrTac;
    }

    /**
     * Produces one line of space-separated name:value pairs in a fixed order, LTE fields first and
     * then NR. A field still at its default shows as 0.
     */
    @Override
    public String toString() {
        return  " netType:" + netType +
                " ltePci:" + ltePci +
                " lteTac:" + lteTac +
                " lteCI:" + lteCi +
                " lteRssi:" + lteRssi +
                " lteRsrp:" + lteRsrp +
                " lteRsrq:" + lteRsrq +
                " lteRssnr:" + lteRssnr +
                " lteCqi:" + lteCqi +
                " nrPci:" + nrPci +
                " nrCi:" + nrCi +
                " nrTac:" + nrTac +
                " nrRsrp:" + nrRsrp +
                " nrRsrq:" + nrRsrq +
                " nrSinr:" + nrSinr;
    }
}
