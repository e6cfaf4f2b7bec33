/*
 * Builds ISO 7816 commands as hex text and wraps the card's replies. Tag formats each command,
 * turns it into bytes with Util.HexStringToByteArray and passes the bytes to the ICardCommTech
 * channel. Whatever comes back is wrapped in Response, which takes the last two bytes as the
 * status word and the rest as data. A command that is not valid hex never reaches the channel and
 * yields ERROR_REQ_CMD instead. The remaining Tag methods just forward to the channel.
 */
package com.soldavan.cardsdk;

import com.soldavan.cardsdk.impl.ICardCommTech;

/**
 * ISO 7816 卡片指令与应答
 */
public class Iso7816 {

	/**
	 * 卡片应答：数据加两字节状态字
	 */
	public static class Response {
		// 各读卡通道返回的错误状态字
		public static final byte[] ERROR = { (byte) 0x6F, 0x00 };
		public static final byte[] ERROR_TRANS = { (byte) 0x6F, 0x01 };
		public static final byte[] ERROR_AUTH = { (byte) 0x6F, 0x02 };
		public static final byte[] ERROR_AUTH2 = { (byte) 0x6F, 0x03 };
		public static final byte[] ERROR_INVALID = { (byte) 0x6F, 0x04 };
		public static final byte[] ERROR_EXCEPT = { (byte) 0x6F, 0x05 };
		public static final byte[] ERROR_EXCEPT1 = { (byte) 0x6F, 0x06 };
		public static final byte[] ERROR_EXCEPT2 = { (byte) 0x6F, 0x07 };
		public static final byte[] ERROR_REQ_CMD = { (byte) 0x6F, 0x08 };
		public static final byte[] ERROR_NO_CARD = { (byte) 0x6F, 0x09 };
		public static final byte[] ERROR_EXCEPT_INDEX = { (byte) 0x6F, 0x0A };
		public static final byte[] ERROR_EXCEPT_INDEX2 = { (byte) 0x6F, 0x0B };
		public static final byte[] ERROR_EXCEPT_NUMFORMAT = { (byte) 0x6F, 0x0C };
		public static final byte[] ERROR_NOKEY = { (byte) 0x6F, 0x0D };
		public static final byte[] ERROR_NOMAC = { (byte) 0x6F, 0x0E };

		private final byte[] data;

		/** 不足两字节（含 null）的应答按 ERROR 处理 */
		public Response(byte[] bytes) {
			// Replacing a short reply with ERROR keeps getSw12, getSw2 and size from indexing out
			// of range or going negative, and such a reply reads as status 6F00, which is not OK.
			this.data = (bytes == null || bytes.length < 2) ? ERROR : bytes;
		}

		public boolean isOkey() {
			// The cast is needed because getSw12 returns a short: bytes 90 00 give (0x90<<8)|0x00
			// = 0x9000, which is negative as a short, so it would never equal the int 0x9000.
			return getSw12() == (short) 0x9000;
		}

		public int size() {
			// A reply of exactly two bytes has size 0, and getBytes then returns an empty array.
			return data.length - 2;
		}

		public byte[] getBytes() {
			byte[] ret = new byte[size()];
			System.arraycopy(data, 0, ret, 0, ret.length);
			return ret;
		}

		public short getSw12() {
			// Masking each byte with 0xFF stops sign extension of a negative byte from spilling
			// into the high bits.
			return (short) (((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF));
		}

		public String getSw12S() {
			return Util.ByteArrayToHexString(data, data.length - 2, 2);
		}

		public int getSw2() {
			return data[data.length - 1] & 0xFF;
		}

		public String toStringNoSW() {
			return Util.ByteArrayToHexString(data, 0, size());
		}

		@Override
		public String toString() {
			return Util.ByteArrayToHexString(data);
		}
	}

	/**
	 * 组装卡片指令并交给读卡通道
	 */
	public static class Tag {
		private static final String DEFAULT_PIN = "123456";
		private final ICardCommTech tech;

		public Tag(ICardCommTech tech) {
			this.tech = tech;
		}

		private Response transceive(String hexCmd) {
			// The result is null for a command of odd length or with non-hex characters.
			byte[] cmd = Util.HexStringToByteArray(hexCmd);
			if (cmd == null) {
				return new Response(Response.ERROR_REQ_CMD);
			}
			return new Response(tech.transceive(cmd));
		}

		/** SELECT：00A40000 + Lc + 文件标识 */
		public Response selectByID(byte[] fid) {
			// Lc is the identifier's byte count, so fid {0x10,0x01} gives 00A40000021001.
			return transceive("00A40000" + String.format("%02X", fid.length) + Util.ByteArrayToHexString(fid));
		}

		/** READ BINARY：短文件标识读，P1 = 0x80 | sfi */
		public Response readBinary(int sfi) {
			// Setting the top bit of P1 marks a short file identifier, so sfi 0x15 gives P1 0x95
			// and the command 00B0950000.
			return transceive("00B0" + String.format("%02X", 0x80 | sfi) + "0000");
		}

		/** GET BALANCE：电子钱包 P2=02，否则 01 */
		public Response getBalance(boolean isEP) {
			// For the electronic purse this builds 805C000204, and otherwise 805C000104.
			return transceive("805C00" + (isEP ? "02" : "01") + "04");
		}

		/** VERIFY：默认 PIN */
		public Response verify_old() {
			// The PIN digits are sent as hex, so 123456 becomes the three bytes 12 34 56, matching
			// Lc 03.
			return transceive("0020000003" + DEFAULT_PIN);
		}

		/** INITIALIZE FOR LOAD：金额 4 字节，终端号 6 字节 */
		public Response initLoad(String amountHex, String termId) {
			// Lc 0B counts 11 bytes: key index 01, then amountHex as 8 hex digits (20000 becomes
			// 00004E20), then termId as 12. An odd-length argument makes the command invalid hex,
			// and the result is then ERROR_REQ_CMD.
			return transceive("805000020B01" + amountHex + termId + "10");
		}

		/** CREDIT FOR LOAD：交易日期时间 7 字节，MAC2 4 字节 */
		public Response load(String storeTime, String mac2) {
			// storeTime must be 14 digits and mac2 8 hex digits to fill the 11 bytes that Lc 0B
			// declares.
			return transceive("805200000B" + storeTime + mac2 + "04");
		}

		/** GET TRANSACTION PROVE：联机交易序号 2 字节 */
		public Response preventDraw(int serial) {
			// serial must lie between 0 and 0xFFFF so that %04X stays four digits and matches Lc
			// 02; for example, 5 becomes 0005.
			return transceive("805A000202" + String.format("%04X", serial) + "08");
		}

		public int getID() {
			return tech.getTechTagID();
		}

		public int connect() throws MyException {
			return tech.connect();
		}

		public void disconnect() {
			tech.disconnect();
		}

		public boolean isConnected() {
			return tech.isConnected();
		}

		public void setTimeOut(int millsecons) {
			tech.setTimeOut(millsecons);
		}

		public String putCardTips() {
			return tech.putCardTips();
		}

		public String reputCardTips() {
			return tech.reputCardTips();
		}

		public int seekCard() {
			return tech.seekCard();
		}

		public int seekCard(int timeOutSecond, XLResponseHandlerInterface handler) {
			return tech.seekCard(timeOutSecond, handler);
		}

		public int stopSeekCard() {
			return tech.stopSeekCard();
		}

		public String getDevId() {
			return tech.getDevId();
		}

		public int setDevVerKey(String key) {
			return tech.setDevVerKey(key);
		}

		public String enCryptData(byte encryptMode, String data) throws MyException {
			return tech.enCryptData(encryptMode, data);
		}

		public String deCryptData(byte decryptMode, String data) throws MyException {
			return tech.deCryptData(decryptMode, data);
		}
	}
}
