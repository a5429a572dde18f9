/*
 * Names the configuration keys that ICAPScan reads to locate and call the ICAP scanning service.
 */
package oracle.dbtools.listener.icap;

/**
 * ICAP configuration properties
 *
 */
public interface ICAPConstants {
    public static final String ICAP_SERVER = "icap.server";
    public static final String ICAP_PORT= "icap.port";
    public static final String ICAP_PREVIEW= "icap.prview";
}
