/*
 * Serializable list item holding an image, a title and a link URL.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class GirlEntity implements Serializable{

	public String img;
	public String title;
	public String url;
}
