package com.brivenor.eso.obj;

/**
 * Plain holder for a login, an ecm value and a PDF file path. Each field stays null until its
 * setter runs.
 */
public class Result 
{
	String login;
	String ecm;
	String pdf_file_path;
	
	/**
	 * @return the login
	 */
	public String getLogin() {
		return login;
	}
	/**
	 * @param login the login to set
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	/**
	 * @return the ecm
	 */
	public String getEcm() {
		return ecm;
	}
	/**
	 * @param ecm the ecm to set
	 */
	public void setEcm(String ecm) {
		this.ecm = ecm;
	}
	public String getPdf_file_path() {
		return pdf_file_path;
	}
	public void setPdf_file_path(String pdf_file_path) {
		this.pdf_file_path = pdf_file_path;
	}
}
