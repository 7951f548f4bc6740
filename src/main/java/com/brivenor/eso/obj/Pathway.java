package com.brivenor.eso.obj;

/**
 * A pathway as the server sends it (Gson maps the JSON keys onto the fields of the same name);
 * the pathway detail fills its header fields through the setters.
 */
public class Pathway {
	int id;
	String title;
	String description;
	int participantStatus;
	int rating;
	String shareUrl;
	Certificate certificate;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getParticipantStatus() {
		return participantStatus;
	}

	public void setParticipantStatus(int participantStatus) {
		this.participantStatus = participantStatus;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}
}
