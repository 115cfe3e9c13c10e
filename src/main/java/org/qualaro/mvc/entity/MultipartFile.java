/*
 * Pairs a field name with a commons-fileupload FileItem; transferTo writes the item to a given
 * file, so setFileItem must be called before it.
 */
package org.qualaro.mvc.entity;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

public class MultipartFile {

	private String name;
	private FileItem fileItem;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFileItem(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	// 将上传的文件写入到指定文件
	public void transferTo(File file) throws Exception {
		fileItem.write(file);
	}

}
