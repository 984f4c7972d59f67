package com.galvivo.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.impl.AuthV4Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

/**
 * Hive SDK의 Property 파일들에 대한 Load, Save 를 담당한다.
 */
public class Property
{
	/**
	 * This name serves as both the file name and the hash seed for the AES key when no Android ID
	 * is available.
	 */
	private static final String COMMON_DATA = "Hivev2Prop.dat";

	/**
	 * The shared instance always uses COMMON_DATA. The public constructors create separate
	 * instances with their own file names.
	 */
	private static final Property propertiesInstance = new Property();
	private String propertiesFileName = COMMON_DATA;
	private Properties properties = new Properties();
	private Boolean isLoaded = false;
	private Boolean isAutoLoad = true;  // Zone 확인 후 읽어들이기 위해 사용
	private Boolean isAutosave = false;  // setValue 시 바로 save 할지 여부
	private Boolean isPrefixFileName = true;  // FileName에 Zone 값을 prefix로 붙일 것인가?
	private Configuration.ZoneType lastZoneType;

	private Property() {
		// COMMON_DATA 속성의 파일만 사용 가능함.
	}

	public Property(String propertiesFileName)
	{
		// Property 파일의 이름을 설정한다.
		this.propertiesFileName = propertiesFileName;
	}

	/**
	 * An Activity is swapped for its application context before it is stored globally.
	 */
	public Property(Context context, String propertiesFileName) {
		// Configuration 을 위해 Context 를 받아야 한다.
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext(): context);
		// Property 파일의 이름을 설정한다.
		this.propertiesFileName = propertiesFileName;
	}

	// 실제 Property 접근을 위한 instance 를 반환 한다.
	public static Property getInstance()
	{
		return propertiesInstance;
	}

	/** property 파일이 읽혀졌는지에 대한 여부 */
	public Boolean isLoaded()
	{
		return isLoaded;
	}

	/** AutoLoad 설정값 가져오기 */
	public Boolean isAutoLoad()
	{
		return isAutoLoad;
	}

	/** AutoLoad 설정 하기 */
	public void setIsAutoLoad(Boolean isAutoLoad)
	{
		this.isAutoLoad = isAutoLoad;
	}

	/** Auto Save 설정값 가져오기 */
	public Boolean isAutosave()
	{
		return isAutosave;
	}

	/** AutoSave 설정하기 */
	public void setIsAutosave(Boolean isAutosave)
	{
		this.isAutosave = isAutosave;
	}

	public Configuration.ZoneType getLastZoneType() {
		return lastZoneType;
	}

	public Boolean isPrefixFileName()
	{
		return isPrefixFileName;
	}

	/** Auto Prefix Filename 설정하기  */
	public void setIsPrefixFileName(Boolean isPrefixFileName)
	{
		this.isPrefixFileName = isPrefixFileName;
	}

	/** property 정보로 부터 load 한다  */
	public synchronized Boolean loadProperties()
	{
		Context context = Configuration.getContext();
		if (context == null) {
			return false;
		}

		// properties and lastZoneType are reset before the file check. A missing file therefore
		// leaves an empty map tagged with the current zone, and checkZoneAndLoad does not retry
		// until the zone changes.
		properties = new Properties();
		lastZoneType = Configuration.getZone();

		//  Error Check: load 하기 전에 파일이 있는지 확인한다.
		String filename = isPrefixFileName == true ? Configuration.getZone().getValue() + "_" + propertiesFileName : propertiesFileName;
		if (!Resource.isExistFile(context, filename)) {
			isLoaded = false;
			return false;
		}

		// property 파일을 읽는다.
		try {
			File file = new File(context.getFilesDir(), filename);
			String str = Resource.readFile(file);
			if (str == null) {
				isLoaded = false;
				return false;
			}

			final String deviceId = Android.getAndroidId(context);
			// The key is the MD5 hash of the Android ID, or of COMMON_DATA when the ID is null.
			// writeProperties derives it the same way, so the two must change together, and a
			// different ID makes an existing file fail to decrypt.
			String key = Crypto.createHash(Crypto.CryptoHashType.MD5, (deviceId == null ? COMMON_DATA : deviceId).getBytes());
			str = Crypto.decryptAES(Crypto.CryptoHashType.MD5, key, str);
			// store(OutputStream) escapes non-ASCII characters, so the default-charset conversions
			// here and in writeProperties round-trip the text.
			properties.load(new ByteArrayInputStream(str.getBytes()));
			isLoaded = true;
			lastZoneType = Configuration.getZone();
			return true;
		}
		catch (Exception e) {
			// load error
			e.printStackTrace();
			isLoaded = false;
		}
		return false;
	}

	/** property 정보를 저장한다 */
	public synchronized Boolean writeProperties()
	{
		Context context = Configuration.getContext();
		if (context == null) {
			return false;
		}
		if (properties == null) {
			return false;
		}

		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			properties.store(data, null);

			final String deviceId = Android.getAndroidId(context);
			final String key = Crypto.createHash(Crypto.CryptoHashType.MD5, (deviceId == null ? COMMON_DATA : deviceId).getBytes());
			String str = Crypto.encryptAES(Crypto.CryptoHashType.MD5, key, data.toString());

			// The name uses the zone at write time, not lastZoneType.
			String filename = isPrefixFileName == true ? Configuration.getZone().getValue() + "_" + propertiesFileName : propertiesFileName;
			File file = new File(context.getFilesDir(), filename);

			return Resource.writeFile(file, str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/** property 정보로 부터 load 한다  */
	public synchronized Boolean loadProperties(Context context)
	{
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext(): context);
		return loadProperties();
	}

	/** property 정보를 저장한다 */
	public synchronized Boolean writeProperties(Context context)
	{
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext(): context);
		return writeProperties();
	}

	/**
	 * Zone이 변경되었는지 확인하고 load 한다.
	 *
	 * @return
	 *   true: 이미 로드되었거나, 로드에 성공
	 *   false: AutoLoad가 꺼져 있거나, load에 실패
	 */
	private Boolean checkZoneAndLoad() {
		// With AutoLoad off nothing is read here, and callers work on whatever is already in
		// memory. Callers ignore the return value.
		if (!isAutoLoad) {
			return false;
		}

		Configuration.ZoneType currentZoneType = Configuration.getZone();
		// The comparison is against the zone of the last load attempt. A null lastZoneType, set by
		// deletePropertyFile, always forces a reload.
		if (lastZoneType != currentZoneType) {
			return loadProperties();
		}
		return true;
	}

	/**
	 * Property 에서 name에 해당하는 value를 가져온다.
	 *
	 * @param name 속성 이름
	 * @return
	 *	Property에서 찾은 값. 값을 찾지 못할 경우 null 값.
	 */
	public synchronized String getValue(String name)
	{
		checkZoneAndLoad();

		if (properties == null)
		{
			return null;
		}

		// This remap applies only to reads of the shared COMMON_DATA file after AuthV4 setup.
		// setValue stores "auth.did" under its own name.
		if (AuthV4Impl.getInstance().isSetup() && TextUtils.equals(propertiesFileName, COMMON_DATA) && TextUtils.equals("auth.did", name)) {
			name = "authv4.did";
		}

		return properties.getProperty(name);
	}

	/**
	 * Property 에서 name에 해당하는 value를 가져온다.
	 *
	 * @param name 속성 이름
	 * @param defValue  기본값
	 * @return
	 *	Property에서 찾은 값. 값을 찾지 못할 경우 defValue 값. properties 가 null 일 경우에도 defValue 값
	 */
	public synchronized String getValue(String name, String defValue)
	{
		checkZoneAndLoad();

		if (properties == null)
		{
			return defValue;
		}

		if (AuthV4Impl.getInstance().isSetup() && TextUtils.equals(propertiesFileName, COMMON_DATA) && TextUtils.equals("auth.did", name)) {
			name = "authv4.did";
		}
		return properties.getProperty(name, defValue);
	}

	/**
	 * Property 에서 name에 해당하는 value 값을 삽입 한다.
	 *
	 * @param name 속성이름
	 * @param value 값
	 * @return  저장여부
	 */
	public synchronized Boolean setValue(String name, String value)
	{
		checkZoneAndLoad();

		if (properties == null)
		{
			return false;
		}

		// Properties rejects null values, so both null and empty are stored as "".
		if (TextUtils.isEmpty(value)) {
			value = "";
		}

		properties.setProperty(name, value);

		/** AutoSave 가 아니면 메모리의 값만 변경하며, writeProperties를 직접 호출해야 한다. */
		if (isAutosave) {
			return writeProperties();
		}
		return true;
	}

	/** 해당 property 파일에 해당하는 파일을 삭제한다 */
	public synchronized boolean deletePropertyFile()
	{
		Context context = Configuration.getContext();
		if (context == null)
		{
			return false;
		}

		// The in-memory values are cleared even if the delete below fails. delete() also returns
		// false when the file does not exist.
		properties = new Properties();
		isLoaded = false;
		lastZoneType = null;

		// 파일을 삭제
		try {
			String filename = isPrefixFileName == true ? Configuration.getZone().getValue() + "_" + propertiesFileName : propertiesFileName;
			File file = new File(context.getFilesDir(), filename);
			return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
