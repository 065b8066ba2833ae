/*
 * Uploads a multipart/form-data request on its own thread: one text part per parameter, then one
 * part named "file" per path, each renamed to carry fileType as its extension. The body is written
 * in order: parts, then the closing boundary. Then GetDataThread.read fetches the reply, which is
 * parsed as XML and posted with ok. Any exception, including an unreadable file, sends err.
 */
package com.talranix.thread;

import android.os.Handler;
import android.os.Message;

import com.talranix.utils.Resolve;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

/**
 * 上传文件(multipart/form-data): 每个参数一段, 每个文件一段(名为 file).
 * 成功时 obj 为解析后的XML, 失败发 err
 */
public class PostFileThread extends Thread {

	/**
	 * Separates the parts; per the multipart format it must not appear inside any part.
	 */
	private static final String BOUNDARY = "----TalranixFormBoundary";

	private String url;
	private Map<String, String> params;
	private ArrayList<String> filePaths;
	private int ok, err;
	private String fileType;
	private Handler handler;

	/**
	 * @param third 进度消息(调用方都传 -1, 不发送)
	 */
	public PostFileThread(String url, Map<String, String> params, ArrayList<String> filePaths, int ok, int err,
			int third, String fileType, Handler handler) {
		this.url = url;
		this.params = params;
		this.filePaths = filePaths;
		this.ok = ok;
		this.err = err;
		this.fileType = fileType;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg = new Message();
		try {
			HttpURLConnection conn = GetDataThread.open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Each parameter becomes a text part, with a null value sent as empty.
			if (params != null)
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
				}
			// filePaths is iterated without a null check, so callers must pass a list, which may
			// be empty.
			for (String path : filePaths) {
				File file = new File(path);
				// Replaces only the last extension, e.g. "a.b.jpg" with "png" becomes "a.b.png",
				// and "photo" becomes "photo.png".
				String name = file.getName().replaceAll("\\.[^.]*$", "") + "." + fileType;
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
						+ "\"\r\nContent-Type: image/" + fileType + "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[4096];
				// Copies the file in 4096-byte chunks, so the whole file is never held in memory.
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
				in.close();
				// The CRLF ends the file's part before the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The trailing "--" marks the final boundary; the reply is read only after the body is
			// closed.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			msg.obj = Resolve.getInstance().parseXML(GetDataThread.read(conn));
			msg.what = ok;
		} catch (Exception e) {
			msg.what = err;
		}
		handler.sendMessage(msg);
	}
}
