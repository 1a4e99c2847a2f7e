package org.melvilia.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

/**
 *     前置case的某个步骤
 *
 */
public class PreStep implements Serializable {
	/**
	 * Changing this value makes previously serialized PreStep instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4934196212183570358L;

	/** PreStep id. */
	@JsonSerialize(using = ToStringSerializer.class)
	private Long id;

	/** 归属case cid. */
	private Integer cid;

	/** 步骤类型. */
	private Integer type;

	/** oid . */
	private Integer oid;
	
	/** 为前端页面显示添加*/
	private String oname;
	
	/**
	 * The full constructor never sets oCase, so it stays null until setoCase is called, and
	 * toString leaves it out.
	 */
	private CaseInfo oCase;

	/** 顺序. */
	private Integer sn;

	/** 是否禁用. */
	private Integer disable;

	/** 等待时间. */
	private Long sleep;

	/** 执行结果 */
	private Integer result;

	/** 执行人. */
	private Integer uid;

	/** 1:web步骤List */
	private List<PreStepWeb> stepWeb;

	/** 2:Db步骤List */
	private List<PreStepDb> stepDb;

	/** 创建时间. */
	private Date ctime;

	
	/**
	 * Instantiates a new pre step.
	 *
	 * @param id 前置PreStep id
	 * @param cid 所属前置case id
	 * @param type 类型 1:web 2:db
	 * @param oid 类型 web的opid，db的respid
	 * @param oname 对应的操作名 给前端页面显示用
	 * @param sn 步骤顺序
	 * @param disable the disable
	 * @param sleep 等待时间
	 * @param result 执行结果
	 * @param uid the uid
	 * @param stepWeb web步骤List
	 * @param stepDb db步骤List
	 * @param ctime 创建时间
	 */
	public PreStep(Long id, Integer cid, Integer type, Integer oid, String oname, Integer sn, Integer disable,
			Long sleep, Integer result, Integer uid, List<PreStepWeb> stepWeb, List<PreStepDb> stepDb, Date ctime) {
		super();
		this.id = id;
		this.cid = cid;
		this.type = type;
		this.oid = oid;
		this.oname = oname;
		this.sn = sn;
		this.disable = disable;
		this.sleep = sleep;
		this.result = result;
		this.uid = uid;
		// Both lists are kept by reference, so later changes to the caller's lists show up here.
		// Nothing checks that they match type, where 1 means web and 2 means db.
		this.stepWeb = stepWeb;
		this.stepDb = stepDb;
		this.ctime = ctime;
	}

	/**
	 * Instantiates a new pre step.
	 */
	public PreStep() {
		// Jackson needs this no-arg constructor to deserialize, because the full constructor
		// carries no @JsonCreator.
		super();
	}


	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Long getId() {
		// Jackson writes this id as a JSON string through ToStringSerializer, so ids above 2^53
		// reach JavaScript clients without rounding.
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Gets the cid.
	 *
	 * @return the cid
	 */
	public Integer getCid() {
		return cid;
	}

	/**
	 * Sets the cid.
	 *
	 * @param cid the new cid
	 */
	public void setCid(Integer cid) {
		this.cid = cid;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Gets the oid.
	 *
	 * @return the oid
	 */
	public Integer getOid() {
		return oid;
	}

	/**
	 * Sets the oid.
	 *
	 * @param oid the new oid
	 */
	public void setOid(Integer oid) {
		this.oid = oid;
	}

	/**
	 * Gets the oname.
	 *
	 * @return the oname
	 */
	public String getOname() {
		return oname;
	}

	/**
	 * Sets the oname.
	 *
	 * @param oname the new oname
	 */
	public void setOname(String oname) {
		this.oname = oname;
	}

	/**
	 * Gets the sn.
	 *
	 * @return the sn
	 */
	public Integer getSn() {
		return sn;
	}

	/**
	 * Gets the o case.
	 *
	 * @return the o case
	 */
	public CaseInfo getoCase() {
		return oCase;
	}

	/**
	 * Sets the o case.
	 *
	 * @param oCase the new o case
	 */
	public void setoCase(CaseInfo oCase) {
		this.oCase = oCase;
	}

	/**
	 * Sets the sn.
	 *
	 * @param sn the new sn
	 */
	public void setSn(Integer sn) {
		this.sn = sn;
	}

	/**
	 * Gets the disable.
	 *
	 * @return the disable
	 */
	public Integer getDisable() {
		return disable;
	}

	/**
	 * Sets the disable.
	 *
	 * @param disable the new disable
	 */
	public void setDisable(Integer disable) {
		this.disable = disable;
	}

	/**
	 * Gets the sleep.
	 *
	 * @return the sleep
	 */
	public Long getSleep() {
		return sleep;
	}

	/**
	 * Sets the sleep.
	 *
	 * @param sleep the new sleep
	 */
	public void setSleep(Long sleep) {
		this.sleep = sleep;
	}


	/**
	 * Gets the step web.
	 *
	 * @return the step web
	 */
	public List<PreStepWeb> getStepWeb() {
		return stepWeb;
	}

	/**
	 * Sets the step web.
	 *
	 * @param stepWeb the new step web
	 */
	public void setStepWeb(List<PreStepWeb> stepWeb) {
		this.stepWeb = stepWeb;
	}

	/**
	 * Gets the step db.
	 *
	 * @return the step db
	 */
	public List<PreStepDb> getStepDb() {
		return stepDb;
	}

	/**
	 * Sets the step db.
	 *
	 * @param stepDb the new step db
	 */
	public void setStepDb(List<PreStepDb> stepDb) {
		this.stepDb = stepDb;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public Integer getResult() {
		return result;
	}

	/**
	 * Sets the result.
	 *
	 * @param result the new result
	 */
	public void setResult(Integer result) {
		this.result = result;
	}

	/**
	 * Gets the uid.
	 *
	 * @return the uid
	 */
	public Integer getUid() {
		return uid;
	}

	/**
	 * Sets the uid.
	 *
	 * @param uid the new uid
	 */
	public void setUid(Integer uid) {
		this.uid = uid;
	}

	/**
	 * Gets the ctime.
	 *
	 * @return the ctime
	 */
	public Date getCtime() {
		return ctime;
	}

	/**
	 * Sets the ctime.
	 *
	 * @param ctime the new ctime
	 */
	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Printing stepWeb and stepDb calls toString on every element, so output grows with list
		// size. Because ctime is a java.sql.Date, it prints only the date, without the time of
		// day.
		return "PreStep [id=" + id + ", cid=" + cid + ", type=" + type + ", oid=" + oid + ", oname=" + oname + ", sn="
				+ sn + ", disable=" + disable + ", sleep=" + sleep + ", result=" + result + ", uid=" + uid
				+ ", stepWeb=" + stepWeb + ", stepDb=" + stepDb + ", ctime=" + ctime + "]";
	}

	
}
