/*
 * Declares a checked exception subclass adding no fields or behavior beyond Exception.
 */
package ijk.media.player.exceptions;

/**
 * 
 * module_name:IjkMediaException  
 * description: IjkMediaException  
 */
public  class 	IjkMediaException extends Exception {

	private static final long serialVersionUID = 7234796519009099506L;

}
