/*
 * An enum of two constants, STREAM and DOWNLOAD, with no behavior.
 */
package id.pritafen.bethariasonata;

public enum PlayerMode { STREAM, DOWNLOAD }
