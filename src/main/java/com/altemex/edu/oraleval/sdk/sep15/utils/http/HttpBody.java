/*
 * Streams a multipart/form-data request body in three phases. First come the text and mode fields
 * and the voice part header, all built in memory; then the caller's voice stream as it is read;
 * then the closing boundary. _pos counts the bytes returned so far and picks the phase. Once the
 * voice stream returns 0 or less, it is closed and reading moves on to the closing boundary. Mark,
 * reset and skip are not supported.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpBody extends InputStream{

	final static String TAG = "HttpBody";
	/**
	 * Carriage return plus line feed, the line break the multipart format requires.
	 */
	final static String CRLF = new String(new byte[]{0x0d,0x0a});

	private long _pos;//读取游标
	private final ByteArrayInputStream _beforeVoice;
	private final ByteArrayInputStream _afterVoice;

	private final String _bound;
	private final String _realBound;
	private final long _prefixLen;
	private final long _postfixLen;

	private InputStream _voice;//由外部提供声音
	private long _voiceLen = 0;

	public HttpBody(String bound, String text, String mode, InputStream voice) {

		_voice = voice;
		_bound = bound;
		// Every delimiter begins with a line break before "--" and the boundary, so even the first
		// part starts with CRLF.
		this._realBound = CRLF + "--" + _bound + CRLF;
		StringBuilder pre = new StringBuilder();

		append(pre, "text", text);
		append(pre, "mode", mode);

		pre.append(_realBound);
		pre.append("Content-Disposition: form-data; name=\"voice\"; filename=\"opus.bin\"").append(CRLF);
		pre.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);

		// getBytes uses the platform default charset, so _prefixLen counts encoded bytes, not
		// characters.
		byte[] bs = pre.toString().getBytes();
		_prefixLen = bs.length;
		_beforeVoice = new ByteArrayInputStream(bs);

		// The closing delimiter adds "--" after the boundary.
		bs = (CRLF + "--" + _bound + "--" + CRLF).getBytes();
		_afterVoice = new ByteArrayInputStream(bs);
		_postfixLen = bs.length;

		_pos = 0;
	}

	/**
	 * Adds one form field: delimiter, Content-Disposition header, a blank line, then the value.
	 * The next delimiter's leading CRLF ends the value.
	 */
	private void append(StringBuilder builder, String name, String text) {
		builder.append(_realBound);
		builder.append("Content-Disposition: form-data; name=\"");
		builder.append(name);
		builder.append("\"");
		builder.append(CRLF);
		builder.append(CRLF);
		builder.append(text);
	}

	@Override
	public int available() throws IOException {
		if (_pos < _prefixLen) {
			return _beforeVoice.available();
		}
		if (_voice != null) {
			return _voice.available();
		}
		if (_pos <= _prefixLen + this._voiceLen + _postfixLen) {
			return _afterVoice.available();
		}
		return 0;
	}

	@Override
	public void close() throws IOException {
		if (_voice != null) {
			_voice.close();
			_voice = null;
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		//nothing
	}

	@Override
	public boolean markSupported() {
		//不实现标记
		return false;
	}

	@Override
	public int read() throws IOException {
		byte[] bss = new byte[1];
		int i = read(bss, 0, 1);
		if (i == 1) {
			return bss[0] & 0xff;
		}
		return i;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] dst, int off, int len) throws IOException {
		int rd = 0;
		if (_pos < _prefixLen) {
			// A prefix read never passes the end of the prefix, so the voice is first read on a
			// later call.
			rd = _beforeVoice.read(dst, off, len);
			LogBuffer.ONE.i(TAG, "read " + rd + "@" + len + " before voice");
		}
		else if (_voice != null){
			rd = _voice.read(dst, off, len);
			// Any count of 0 or less ends the voice, so the voice stream must return a positive
			// count while more data is to come.
			if (rd <= 0) {
				//voice read over.
				this._voice.close();
				this._voice = null;
				rd = _afterVoice.read(dst, off, len);
				LogBuffer.ONE.i(TAG, "read " + rd + "@" + len + " after voice");
			}else{
				LogBuffer.ONE.i(TAG, "read " + rd + "@" + len + " in voice");
				this._voiceLen += rd;
			}
		}
		else {
			//读取后部结束字节
			rd = _afterVoice.read(dst, off, len);
			LogBuffer.ONE.i(TAG, "read " + rd + "@" + len + " after voice");
		}
		// The -1 returned once the closing boundary is used up is not added to _pos.
		if (rd > 0 )
			_pos += rd;
		return rd;
	}

	@Override
	public synchronized void reset() throws IOException {
		//不实现reset
		throw new IOException("not supported reset");
	}

	@Override
	public long skip(long byteCount) throws IOException {

		throw new IOException("not supported skip");
	}
}
