/*
 * Holds one picture's file path; being Serializable, it can go into an Intent or Bundle.
 */
package cn.zennora.bryant.ttelife.album;

import java.io.Serializable;

public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String sourcePath;
}
