/*
 * Holds one process-wide set of engine settings: app credentials, file paths, audio format, debug
 * flags, scoring switches, a score relaxation factor and a translate timeout. The single instance
 * is built when the class loads, and getInstance always returns that same object. The private
 * constructor fills in the defaults, and callers then change values through the plain setters or
 * through the with* variants, which return this so calls can be chained. clone is overridden to
 * throw, so the object cannot be copied that way. toString prints field values only while
 * androidDebug is on.
 */
package com.lanvatia;

import com.lanvatia.media.AudioFormat;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class AIConfig {
	/**
	 * Created eagerly during class initialisation, before any caller can reach getInstance, so
	 * every caller shares this one object.
	 */
	private static AIConfig instance = new AIConfig();
	
	private String appKey;
	private String syntheFilePath;
	private String recordFilePath;
	private String provisionFile;
	private String secretKey;
	private String logPath;
	private String userId;
	private String vadRes;
	private AudioFormat audioFormat;
	private boolean debugEnable;
	private String downloadFilePath;
	private boolean improveScore;
	private String resDirectory;
	private boolean reviseScore;
	private boolean androidDebug;
	private float  relaxationFactor;  //分值放宽因子
	/**
	 * Used by PinyinConvertTask as both the connect and the read timeout of its HTTP request,
	 * which HttpURLConnection takes in milliseconds; the constructor sets it to 5000.
	 */
	private int translateTimeout;

	static final String TAG = "AIConfig";

	public int getTranslateTimeout() {
		return translateTimeout;
	}

	public void setTranslateTimeout(int translateTimeout) {
		this.translateTimeout = translateTimeout;
	}

	//放宽因子默认为1.0放宽区间是0.5-2.0,小于0.5取0.5，大于2取2
	public void setRelaxationFactor(float relaxationFactor) {
		// The two steps clamp the value into 0.5–2.0; for example 0.3 becomes 0.5, 3.0 becomes 2.0
		// and 1.2 is kept. NaN fails both comparisons and is stored as NaN.
		this.relaxationFactor = relaxationFactor < 0.5f ? 0.5f : relaxationFactor;
		this.relaxationFactor = this.relaxationFactor > 2 ? 2f : this.relaxationFactor;
	}

	public float getRelaxationFactor() {
		return relaxationFactor;
	}

	public boolean isReviseScore() {
		return reviseScore;
	}

	public void setReviseScore(boolean reviseScore) {
		this.reviseScore = reviseScore;
	}

	public boolean isAndroidDebug() {
		return androidDebug;
	}

	public void setAndroidDebug(boolean androidDebug) {
		this.androidDebug = androidDebug;
	}

	/**
	 * Defaults: revised scoring on, improved scoring on, Android debug off, relaxation factor 1.0,
	 * translate timeout 5000 and mp3 audio. Strings and debugEnable stay null or false until they
	 * are set.
	 */
	private AIConfig() {
		setReviseScore(true);
		setImproveScore(true);
		setAndroidDebug(false);
		setRelaxationFactor(1f);
		setTranslateTimeout(5000);
		setAudioFormat(AudioFormat.mp3);
	}
	

	public static AIConfig getInstance() {
        return instance;
    }
    
	public boolean isDebugEnable() {
		return debugEnable;
	}

	public void setDebugEnable(boolean debugEnable) {
		this.debugEnable = debugEnable;
	}
	
	/**
	 * Each with* method delegates to its setter and returns this, so settings can be chained on
	 * getInstance().
	 */
	public AIConfig withDebugEnable(boolean debugEnable) {
		setDebugEnable(debugEnable);
		return this;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public AIConfig withLogPath(String logPath) {
		setLogPath(logPath);
		return this;
	}

	public String getVadRes() {
		return vadRes;
	}

	public void setVadRes(String vadRes) {
		this.vadRes = vadRes;
	}

	public String getAppKey() {
		return appKey;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public AIConfig withAppKey(String appKey) {
		setAppKey(appKey);
		return this;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public AIConfig withSecretKey(String secretKey) {
		setSecretKey(secretKey);
		return this;
	}

	public String getProvisionFile() {
		return provisionFile;
	}

	public void setProvisionFile(String provisionFile) {
		this.provisionFile = provisionFile;
	}
	
	public AIConfig withProvisionFile(String provisionFile) {
		setProvisionFile(provisionFile);
		return this;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public AIConfig withUserId(String userId) {
		setUserId(userId);
		return this;
	}

	public String getRecordFilePath() {
		return recordFilePath;
	}

	public void setRecordFilePath(String recordFilePath) {
		this.recordFilePath = recordFilePath;
	}
	
	public AIConfig withRecordFilePath(String recordFilePath) {
		setRecordFilePath(recordFilePath);
		return this;
	}
	
	public String getSyntheFilePath() {
		return syntheFilePath;
	}
	
	public void setSyntheFilePath(String syntheFilePath) {
		this.syntheFilePath = syntheFilePath;
	}
	
	public AIConfig withSyntheFilePath(String syntheFilePath) {
		setSyntheFilePath(syntheFilePath);
		return this;
	}
	
	/**
	 * Reads through getAudioFormat rather than the field, so a null field counts as mp3.
	 */
	public boolean isAudioFormatMp3()  {
		return AudioFormat.mp3 == getAudioFormat();
	}

	public boolean isAudioFormatWav()  {
		return AudioFormat.wav == getAudioFormat();
	}
	
	/**
	 * Maps mp3 to ".mp3" and wav to ".wav"; every other format falls to ".pcm".
	 */
	public String getAudioSuffix()  {
		if (getAudioFormat() == AudioFormat.mp3) {
			return ".mp3";
		}
		else if (getAudioFormat() == AudioFormat.wav) {
			return ".wav";
		}
		else {
			return ".pcm";
		}
	}

	public AudioFormat getAudioFormat() {
		// Falls back to mp3 when the field is null. Because the constructor sets mp3 and
		// setAudioFormat ignores null, the field is normally never null.
		return audioFormat == null? AudioFormat.mp3 : audioFormat;
	}
	
	public void setAudioFormat(AudioFormat audioFormat) {
		// A null argument is ignored and the previous format is kept, rather than clearing it.
		if (audioFormat == null) {
			return;
		}
		this.audioFormat = audioFormat;
	}
	
	public AIConfig withAudioFormat(AudioFormat audioFormat) {
		setAudioFormat(audioFormat);
		return this;
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}
	
	public AIConfig withDownloadFilePath(String fileName) {
		setDownloadFilePath(fileName);
		return this;
	}
	
	public void setResdirectory(String resDirectory){
		this.resDirectory = resDirectory;
	}
	
	public String getResDirectory(){
		return resDirectory;
	}
	
	public AIConfig withResDirectory(String resDirectory){
		setResdirectory(resDirectory);
		return this;
	}
	
	public void setImproveScore(boolean improveScore){
		this.improveScore = improveScore;
	}
	
	public boolean getImproveScroe(){
		return improveScore;
	}
	
	public AIConfig withImproveScroe(boolean improveScore){
		setImproveScore(improveScore);
		return this;
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Both stream hooks throw, so the object cannot be written to or read back from a Java object
	 * stream.
	 */
	private void writeObject(ObjectOutputStream out) throws NotSerializableException {
		throw new NotSerializableException("This object cannot be serialized");
	}
	
	private void readObject(ObjectInputStream in) throws NotSerializableException {
		throw new NotSerializableException("This object cannot be deserialized");
	}

	@Override
	public String toString() {
		// With androidDebug on, returns a brace-wrapped list of quoted name/value lines, one per
		// field, without commas; null fields print as null and booleans are quoted too. With it
		// off, returns Object's default class@hash text.
		if (isAndroidDebug()) {
			return new StringBuilder()
			.append("{\n")
			.append("\"appKey\":\"").append(appKey).append("\"\n")
			.append("\"secretKey\":\"").append(secretKey).append("\"\n")
			.append("\"userId\":\"").append(userId).append("\"\n")
			.append("\"isDebugEnable\":\"").append(debugEnable).append("\"\n")
			.append("\"logPath\":\"").append(logPath).append("\"\n")
			.append("\"provisionFile\":\"").append(provisionFile).append("\"\n")
			.append("\"downloadFilePath\":\"").append(downloadFilePath).append("\"\n")
			.append("\"recordFilePath\":\"").append(recordFilePath).append("\"\n")
			.append("}")
			.toString();
		}
		else {
			return super.toString();
		}
	}
}
