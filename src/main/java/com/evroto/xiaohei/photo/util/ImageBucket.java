/*
 * Plain data holder pairing a bucket name with its image items and a count.
 */
package com.evroto.xiaohei.photo.util;

import java.util.List;

/**
 * 一个图片目录及其中的图片
 */

public class ImageBucket
{
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
