package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 전문데이터를 Socket 통신 프로토콜에 맞는 형태로 변환한다.
 */
public class SocketPacketManager {
	private final String CLASS_TAG = "SOCKET_PACKET_MANAGER";

	// 송신 시 타입정보
	private static final int SEND_TYPE_STRING		= 0;
	private static final int SEND_TYPE_INT			= 1;
	private static final int SEND_TYPE_SHORT		= 2;
	private static final int SEND_TYPE_BYTE			= 3;

	// 수신 시 타입정보
	private static final int RECV_TYPE_STRING				= 0;
	private static final int RECV_TYPE_INT					= 1;
	private static final int RECV_TYPE_SHORT				= 2;
	private static final int RECV_TYPE_BYTE					= 3;
	private static final int RECV_TYPE_REPEAT_COUNT			= 4;
	private static final int RECV_TYPE_REPEAT_START			= 5;
	private static final int RECV_TYPE_REPEAT_END			= 6;
	private static final int RECV_TYPE_STRING_AFTER_ALL		= 7;

	// 패킷정보
	public static final int PACKET_INFO_TRCODE				= 0; // 거래코드
	public static final int PACKET_INFO_NETOPTIONS			= 1; // 네트워크 통신 정보
	public static final int PACKET_INFO_CBFUNCNAME			= 2; // 콜백함수이름
	public static final int PACKET_INFO_PROGRESS			= 3; // 진행표시바
	public static final int PACKET_INFO_SENDBUFF			= 4; // 송신전문
	public static final int PACKET_INFO_CALLER_OBJECT		= 5; // 호출객체

	// serial number 용 상수
	private static Integer packetSeqNum = 0;
	// singleton 변수
	private static SocketPacketManager instance = null; 

	// 패킷 관리를 위한 리스트 구조
	Map<Integer, Object> packetInfo  = new LinkedHashMap<Integer, Object>();

	/**
	 * 생성자
	 */
	private SocketPacketManager() {
		// Insertion ordered, so print and the bulk removals walk requests oldest first.
		packetInfo = new LinkedHashMap<Integer, Object>();
	}

	/**
	 * 패킷 시퀀스 번호를 생성한다.
	 */
	private Integer generatePacketSeqNum() {
		// Only called from the synchronized putPacketInfo, which keeps numbers unique between
		// clears.
		return new Integer(packetSeqNum++);
	}

	/**
	 * Singleton 구조를 위한 Method
	 */
	public static SocketPacketManager getInstance() {
		if (instance == null) {
			synchronized(SocketPacketManager.class) {
				if (instance == null) {
					instance = new SocketPacketManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 전체 패키지 정보를 삭제한다.
	 */
	public void clearAllPacketInfo() {
		removeAllProgressDialog();
		packetInfo.clear();
		// Numbers restart at 0 here, so a sequence number names one request only until the next
		// clear.
		packetSeqNum = 0;
	}

	/**
	* 수신 전문을 json string 객체로 변환한다.
	 */
	public String convertReceivedPacketToJson(DataHandler data, String inputJson, String encoding) {
		data.rewind();

		JSONObject resultObj = null;
		try {
			// step 1. param to JSON OBJECT
			JSONObject jsonObj = new JSONObject(inputJson);
			JSONObject tempObj = (JSONObject)jsonObj.get("data");
			JSONArray jsonArray = tempObj.getJSONArray("vo");		// json information
			// step 2. 전문 생성
			resultObj = new JSONObject();

			boolean repeatFlag = false; // 반복구간 첫 순회 여부(블럭 크기 계산용)
			boolean repeatStoreFlag = false; // 반복항목에 담는지 여부
			boolean repeatEndFlag = false; // 반복구간 종료 여부
			String repeatId = "";  // 반복 id
			JSONArray repeatArr = null; // 반복 array
			JSONObject repeatObj = null; // 반복 object
			int repeatCnt = -1; // 반복횟수
			int loopCnt = 0; // 반복횟수 계산 시 전체 길이에서 제외할 길이
			int repeatCheckCnt = 0; // 반복구간 항목 수
			int blockSize = 0; // 반복구간 블럭

			// step 3. json array 정보를 읽어들이며 조회전문의 body를 생성한다.
			//         single row VO   : {type(0~3, 7), key-name(1), length(2)}
			//         repeat count VO : {type(4), count type(1), count length(2)}
			//         repeat start VO : {type(5), id(1), length(2)}
			for (int i = 0; i < jsonArray.length(); i++) {
				// Counts the items of the repeat block on its first pass only, since repeatFlag is
				// cleared at REPEAT_END. This count is the rewind distance for every later pass.
				if (repeatFlag) {
					repeatCheckCnt++;
				}

				JSONArray jsonVo = jsonArray.getJSONArray(i);			// item
				switch (jsonVo.getInt(0)) {
				case RECV_TYPE_STRING : {
					int dataLen = jsonVo.getInt(2);	// data length
					if (repeatStoreFlag) {
						// step 3.1. 반복항목에 담는다.
						repeatObj.put(jsonVo.getString(1), data.getString(dataLen, encoding).trim());
					} else {
						// step 3.2. 결과 객체에 담는다.
						String str = data.getString(dataLen, encoding).trim();
						resultObj.put(jsonVo.getString(1), str);
					}
					// blockSize, the byte size of one repeat row, is summed only during the first
					// pass and feeds the computed row count.
					if (repeatFlag) {
						blockSize += dataLen;
					}
					break;
				}
				case RECV_TYPE_INT : {
					if (repeatStoreFlag) {
						repeatObj.put(jsonVo.getString(1), data.getInt());
					} else {
						resultObj.put(jsonVo.getString(1), data.getInt());
					}
					if (repeatFlag) {
						blockSize += 4;
					}
					break;
				}
				case RECV_TYPE_SHORT : {
					if (repeatStoreFlag) {
						repeatObj.put(jsonVo.getString(1), data.getShort());
					} else {
						resultObj.put(jsonVo.getString(1), data.getShort());
					}
					if (repeatFlag) {
						blockSize += 2;
					}
					break;
				}
				case RECV_TYPE_BYTE : {
					if (repeatStoreFlag) {
						repeatObj.put(jsonVo.getString(1), data.getByte());
					} else {
						resultObj.put(jsonVo.getString(1), data.getByte());
					}
					if (repeatFlag) {
						blockSize += 1;
					}
					break;
				}
				case RECV_TYPE_REPEAT_COUNT : {
					// step 3.3. 반복횟수의 형식에 따라 반복 횟수를 추출한다.
					switch (jsonVo.getInt(1)) {
					case 0 : {
						// 문자열로 반복 회수를 추출한다.
						repeatCnt = Integer.valueOf(data.getString(jsonVo.getInt(2), encoding).trim());
						break;
					}
					case 1 : {
						// int 형식으로 반복 횟수를 추출한다.
						repeatCnt = data.getInt();
						break;
					}
					case 2 : {
						// short 형식으로 반복 횟수를 추출한다.
						repeatCnt = data.getShort();
						break;
					}
					case 3 : {
						// byte 형식으로 반복 횟수를 추출한다.
						repeatCnt = data.getByte();
						break;
					}
					default : {
						break;
					}
					}
					break;
				}

				case RECV_TYPE_REPEAT_START : {
					// step 3.4. 반복 프로세스 해드 정보를 설정한다.
					repeatArr = new JSONArray();
					repeatObj = new JSONObject();
					repeatId = jsonVo.getString(1);
					loopCnt = jsonVo.getInt(2);
					repeatFlag = true;
					repeatStoreFlag = true;
					// 반복횟수가 0 이면 빈 배열을 담고 반복구간을 읽지 않고 건너뛴다.
					if (repeatCnt == 0) {
						resultObj.put(repeatId, repeatArr);
						repeatFlag = repeatStoreFlag = false;
						repeatCnt = -1;
						while (jsonArray.getJSONArray(i).getInt(0) != RECV_TYPE_REPEAT_END) i++;
					}
					break;
				}

				case RECV_TYPE_REPEAT_END : {
					// step 3.5. 반복 항목 정의 영역이 종료되었음을 알린다.
					repeatEndFlag = true;
					break;
				}

				case RECV_TYPE_STRING_AFTER_ALL : {
					// step 3.6. 남은 데이터 전체를 문자열로 읽어들인다.
					int postDataLen = data.remainLength();
					String dStr = data.getStringAfterAll(encoding).trim();
					if (repeatStoreFlag) {
						repeatObj.put(jsonVo.getString(1), dStr);
					} else {
						resultObj.put(jsonVo.getString(1), dStr);
					}
					if (repeatFlag) {
						blockSize += postDataLen;
					}
					break;
				}
				default : {
					break;
				}
				}

				if (repeatEndFlag) {
					if (repeatCnt > 0) {
						// step 3.7. 미리 전달받은 반복횟수 정보를 이용하여 반복루프를 진행한다.
						--repeatCnt;
						repeatArr.put(repeatObj);
						repeatObj = new JSONObject(); // 지난 반복 데이터 영향을 주지 않기 위하여 새로운 객체를 만든다.
					} else if (repeatCnt < 0) {
						// step 3.8. 미리 전달받은 반복횟수 정보가 -1인 경우 남은 데이터 길이로 반복횟수를 계산한다.
						repeatCnt = (data.length() - loopCnt) / blockSize - 1;
						repeatArr.put(repeatObj);
						repeatObj = new JSONObject(); // 지난 반복 데이터 영향을 주지 않기 위하여 새로운 객체를 만든다.
					}

					// step 3.9. 반복루프가 종료되었다면 반복 데이터를 결과객체로 옮긴다.
					if (repeatCnt == 0) {
						resultObj.put(repeatId, repeatArr);
						repeatStoreFlag = false;
						// Back to -1 so a later repeat block without a count item computes its
						// own.
						repeatCnt = -1;
						// 다음 반복구간을 위해 초기화한다.
						repeatCheckCnt = 0;
						blockSize = 0;
					}
					// Jumps back so the loop resumes at the first item after REPEAT_START. For
					// example, with START at index 1 and items 2 to 4 ending at END,
					// repeatCheckCnt is 3, so i goes from 4 to 1 and the loop increment lands on
					// 2.
					if (repeatCnt > 0) {
						// 반복구간 시작 위치로 되돌아간다.
						i -= repeatCheckCnt;
					}
					repeatFlag = false;
					repeatEndFlag = false;
				}
			}
			return resultObj.toString();
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return resultObj == null ? null : resultObj.toString();
	}

	/**
	 * 요청 json 을 공백(0x20) 패딩으로 전문 패킷으로 변환한다.
	 * 
	 * @param json
	 * @param encoding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public DataHandler convertRequestJsonToPacket(String json, String encoding) throws UnsupportedEncodingException, JSONException {
		return convertRequestJsonToPacket(json, encoding, (byte)0x20/*padding byte*/);
	}

	/**
	 * 요청 json 을 전문 패킷으로 변환한다.
	 * 
	 * @param json
	 * @param encoding
	 * @param padding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public DataHandler convertRequestJsonToPacket(String json, String encoding, byte padding)
			throws UnsupportedEncodingException, JSONException {
		JSONObject jsonObj = new JSONObject(json);
		JSONObject sendUserInfo = (JSONObject)jsonObj.get("data");

		int len  = sendUserInfo.getInt("length"); // data length
		// The buffer is sized from "length", and fields are written in dataArray order. Types
		// outside 0 to 3 are skipped.
		DataHandler dataHandler = new DataHandler(len);
		dataHandler.setPadding(padding);

		JSONArray ja = sendUserInfo.getJSONArray("dataArray");
		for (int i = 0; i < ja.length(); i++) {
			JSONArray temp = ja.getJSONArray(i);
			int type = temp.getInt(0);
			switch (type) {
			case SEND_TYPE_STRING : {
				dataHandler.putString(temp.getString(1), temp.getInt(2), encoding);
				break;
			}
			case SEND_TYPE_INT : {
				dataHandler.putInt(temp.getInt(1));
				break;
			}
			case SEND_TYPE_SHORT : {
				dataHandler.putShort((short)temp.getInt(1));
				break;
			}
			case SEND_TYPE_BYTE : {
				// An empty string here throws ArrayIndexOutOfBoundsException.
				dataHandler.putByte(temp.getString(1).getBytes(encoding)[0]);	// byte type을 사용하지 않으므로 string type으로 받고, 최초 0번째 자리의 1byte만 추출한다.
				break;
			}
			}
		}
		// Rewound so the caller reads the packet from its start.
		dataHandler.rewind();
		return dataHandler;
	}

	/**
	 * 콜백함수 이름을 가져온다.
	 * 
	 * @param packetSeqNum
	 */
	public String getCallBackFunctionName(Integer packetSeqNum) {
		String callBackFuncName = null;
		LinkedList<Object> listGotFromMap = (LinkedList<Object>) packetInfo.get(packetSeqNum);
		if (listGotFromMap != null) {
			callBackFuncName = (String)listGotFromMap.get(PACKET_INFO_CBFUNCNAME);
		}
		return callBackFuncName;
	}

	/**
	 * 네트워크 호출 Object(일반적으로, Activity 혹은 Service)를 가져온다.
	 * 
	 * @param packetSeqNum
	 */
	public Object getCallerObject(Integer packetSeqNum) {
		Object callerObject = null;
		LinkedList<Object> listGotFromMap = (LinkedList<Object>) packetInfo.get(packetSeqNum);
		if (listGotFromMap != null) {
			callerObject = listGotFromMap.get(PACKET_INFO_CALLER_OBJECT);
		}
		return callerObject;
	}

	/**
	 * extraData 정보를 가져온다.
	 * 
	 * @param json
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String json) {
		LinkedHashMap<String, Object> extraInfo = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject vo = (JSONObject)jsonObj.get("data");
			JSONArray extraArray = vo.getJSONArray("extraArray");
			int len = extraArray.length();
			// Returns null when extraArray is empty or the JSON cannot be read. A key repeated in
			// a later object overwrites the earlier value.
			if (len > 0) {
				extraInfo = new LinkedHashMap<String, Object>();
				for (int i = 0; i < extraArray.length(); i++) {
					JSONObject jo = (JSONObject)extraArray.get(i);
					Iterator<?> iterator = jo.keys();
					while (iterator.hasNext()) {
						String name = (String)iterator.next();
						extraInfo.put(new String(name), jo.get(name));
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return extraInfo;
	}

	/**
	 * header 정보를 가져온다.
	 * 
	 * @param json
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String json) {
		LinkedHashMap<String, Object> headerInfo = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject vo = (JSONObject)jsonObj.get("data");
			JSONArray headArray = vo.getJSONArray("headArray");
			int len = headArray.length();
			// Returns null when headArray is empty or the JSON cannot be read. A key repeated in a
			// later object overwrites the earlier value.
			if (len > 0) {
				headerInfo = new LinkedHashMap<String, Object>();
				for (int i = 0; i < headArray.length(); i++) {
					JSONObject jo = (JSONObject)headArray.get(i);
					Iterator<?> iterator = jo.keys();
					while (iterator.hasNext()) {
						String name = (String)iterator.next();
						headerInfo.put(new String(name), jo.get(name));
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return headerInfo;
	}

	/**
	 * Collects element 1 of each dataArray item in order. On error it returns the entries gathered
	 * so far, never null.
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String json) {
		ArrayList<String> sendList = new ArrayList<String>();
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject vo = (JSONObject)jsonObj.get("data");
			JSONArray dataArray = vo.getJSONArray("dataArray");
			int len = dataArray.length();
			if (len > 0) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONArray item = dataArray.getJSONArray(i);
					PLog.i("", "%% item[" + item.getString(1) + "]");
					sendList.add(item.getString(1));
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return sendList;
	}

	/**
	 * 네트워크 사용정보 객체를 가져온다.
	 * 
	 * @param packetSeqNum
	 */
	public NetReqOptions getNetworkOptions(Integer packetSeqNum) {
		NetReqOptions netOption = null;
		LinkedList<Object> listGotFromMap = (LinkedList<Object>) packetInfo.get(packetSeqNum);
		if (listGotFromMap != null) {
			netOption = (NetReqOptions)listGotFromMap.get(PACKET_INFO_NETOPTIONS);
		}
		return netOption;
	}

	/**
	 * 패킷 시리얼넘버로 정보를 가져온다.
	 * 
	 * @param seqNum
	 */
	public synchronized LinkedList<Object> getPacketInfo(int seqNum) {
		return (LinkedList<Object>) packetInfo.get(seqNum);
	}

	/**
	 * 패킷 카운트를 가져온다.
	 */
	public int getPacketInfoCount() {
		// sessionIdle uses this count to decide whether a silent connection is still waiting on a
		// reply.
		return (packetInfo != null) ? packetInfo.size() : 0;
	}

	/**
	 * progressDialog 객체를 가져온다. 
	 * 
	 * @param packetSeqNum
	 */
	public Object getProgressDialog(Integer packetSeqNum) {
		Object progressDialog = null;
		LinkedList<Object> listGotFromMap = (LinkedList<Object>) packetInfo.get(packetSeqNum);
		if (listGotFromMap != null) {
			progressDialog = listGotFromMap.get(PACKET_INFO_PROGRESS);
		}
		return progressDialog;
	}

	/**
	 *  패킷 정보를 출력한다.
	 */
	public void print() {
		Set<Integer> keys = packetInfo.keySet();
		StringBuffer sb = new StringBuffer();
		for (Integer key : keys) {
			sb.append(key + ",");
		}
		PLog.i(CLASS_TAG, "// CTEST Package info seq[" + sb + "]");
	}


	/**
	 * 요청시 패킷 정보를 저장한다.
	 * 
	 * @param trCode
	 * @param netOption
	 * @param cbFuncName
	 * @param progressDialog
	 * @param caller
	 * @return
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOption, String cbFuncName, Object progressDialog, Object caller) {
		return putPacketInfo(trCode, netOption, cbFuncName, progressDialog, null, caller);
	}

	/**
	 * 요청시 패킷 정보를 저장한다.
	 * 
	 * @param trCode
	 * @param netOption
	 * @param cbFuncName
	 * @param progressDialog
	 * @param sendBuff
	 * @param caller
	 * @return
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOption, String cbFuncName, Object progressDialog, DataHandler sendBuff, Object caller) {
		LinkedList<Object> listGotFromMap = new LinkedList<Object>();
		// Insertion order must match the PACKET_INFO_* indices 0 to 5 used by the getters.
		listGotFromMap.add(trCode);
		listGotFromMap.add(netOption);
		listGotFromMap.add(cbFuncName);
		listGotFromMap.add(progressDialog);
		listGotFromMap.add(sendBuff);
		listGotFromMap.add(caller);

		// generating new sequence number(message identifier)
		Integer seqPacketNumber = generatePacketSeqNum();
		PLog.i(CLASS_TAG, "CREATE SOCKET PACKET SEQ NUM[" + seqPacketNumber + "]");
		packetInfo.put(seqPacketNumber, listGotFromMap);
		print();
		return seqPacketNumber;
	}

	/**
	 * 모든 진행 대화상자를 제거한다.
	 */
	public void removeAllProgressDialog() {
		LinkedList<Object> listGotFromMap = new LinkedList<Object>();
		Set<Integer> keys = packetInfo.keySet();
		for (Integer key : keys) {
			listGotFromMap = (LinkedList<Object>) packetInfo.get(key);
			if (listGotFromMap != null) {
				// Entries stay in the map. A dismiss failure is logged so the remaining dialogs
				// are still closed.
				ProgressDialog progressDialog = (ProgressDialog) listGotFromMap.get(PACKET_INFO_PROGRESS);
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		}
	}

	/**
	 * 패킷 시리얼넘버로 패킷정보를 제거한다.
	 * 
	 * @param seqNum
	 */
	public boolean removePacketInfo(Integer seqNum) {
		boolean result = false;
		LinkedList<Object> removedList = (LinkedList<Object>) packetInfo.remove(seqNum);
		if (removedList != null) {
			result = true;
		} 
		return result;
	}

	/**
	 * 호출객체의 classId 로 패킷 정보를 제거한다.
	 * 
	 * @param classId
	 */
	public void removePacketInfoByClassId(Integer classId) {
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start[" + classId + "]");
		LinkedList<Object> listGotFromMap = null;
		Set<Integer> keys = packetInfo.keySet();
		AbstractActivity callerObject = null;
		LinkedList<Object> deleteList = new LinkedList<Object>();
		// Keys are collected first and removed after the loop, because removing inside keySet
		// iteration would throw ConcurrentModificationException. Callers that are not activities
		// (a Service, ...) are left alone.
		for (Integer key : keys)
		{
			listGotFromMap = (LinkedList<Object>) packetInfo.get(key);
			if (!(listGotFromMap.get(PACKET_INFO_CALLER_OBJECT) instanceof AbstractActivity)) continue;
			callerObject = (AbstractActivity)listGotFromMap.get(PACKET_INFO_CALLER_OBJECT);
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId[" + classId + "], desId[" + callerObject.getClassId() + "]");
			if (callerObject.getClassId() == classId) {
				deleteList.add(key);
			}
		}
		for (Object temp : deleteList) {
			removePacketInfo((Integer)temp);
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!![" + temp + "]");
		}
		print();
	}

	/**
	 * 진행 대화상자를 제거한다.
	 * 
	 * @param packetSeqNumber
	 */
	public void removeProgressDialog(Integer packetSeqNumber) {
		// Dismisses only; the packet entry stays until removePacketInfo.
		ProgressDialog progressDialog = (ProgressDialog) getProgressDialog(packetSeqNumber);
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * 패킷정보 중 진행대화상자를 수정한다.
	 * 
	 * @param packetSeqNum
	 * @param progressDialog
	 */
	public synchronized void setPacketInfoProgressDialog(Integer packetSeqNum, ProgressDialog progressDialog) {
		LinkedList<Object> listGotFromMap = (LinkedList<Object>) packetInfo.get(packetSeqNum);
		if (listGotFromMap != null) {
			// Lets a progress dialog be attached after the entry was registered. Unknown numbers
			// are ignored.
			listGotFromMap.set(PACKET_INFO_PROGRESS, progressDialog);
		}
	}
}
