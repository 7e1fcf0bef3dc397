package com.ibm.jsse2;

/**
 * An SSL/TLS record, as read by InputRecord and written by SSLOutputRecord.
 */
interface Record {
}
