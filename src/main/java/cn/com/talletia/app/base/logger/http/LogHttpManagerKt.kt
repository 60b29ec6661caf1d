/*
 * Holds the 75-second connect, read and write timeout used by the upload client.
 */
package cn.com.talletia.app.base.logger.http

internal const val uploadTimeout = 75L
