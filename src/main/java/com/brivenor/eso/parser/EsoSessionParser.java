/*
 * Reads XML from an InputStream into EsoSession objects with the DOM parser, looking only at
 * direct child elements of the root and taking each one's first child node value as its text.
 * parseXmlPdf returns a standalone session holding just the PDF slides and transcriptions paths.
 * parseXml fills a session with media, PDF, subtitle, transcription and external video paths plus
 * slides, then appends it to the parsedData list that getParsedData exposes. Calls to parseXml
 * accumulate, one session per stream that parses, while parseXmlPdf touches no shared state.
 */
package com.brivenor.eso.parser;

import android.util.Log;

import com.brivenor.eso.obj.EsoSession;
import com.brivenor.eso.obj.Slide;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EsoSessionParser {

	/**
	 * Grows by one session for each parseXml call whose stream parses; it starts empty in the
	 * constructor and is never cleared here.
	 */
	ArrayList<EsoSession> parsedData;

	/**
	 * Both helpers log under the tag "DomParsing", at verbose and error level respectively, with a
	 * newline appended.
	 */
	static void vDebug(String msg) {
		Log.v("DomParsing", msg + "\n");
	}

	static void eDebug(String msg) {
		Log.e("DomParsing", msg + "\n");
	}

	public EsoSessionParser() 
	{
		parsedData = new ArrayList<EsoSession>();
	}

	public ArrayList<EsoSession> getParsedData() {
		return parsedData;
	}

	// Reads the pdf slides and transcriptions paths into a new session
	public EsoSession parseXmlPdf(InputStream in) 
	{
		EsoSession sessonPdf = null;
		Document doc = null;

		try {
			// Coalescing merges CDATA into adjacent text so getFirstChild sees the whole value,
			// entity references are left unexpanded, and comments are dropped so they cannot
			// become a first child.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(true);
			dbf.setExpandEntityReferences(false);
			dbf.setIgnoringComments(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(in);
		} 
		catch (SAXException e) {
			eDebug(e.toString());
		} 
		catch (IOException e) {
			eDebug(e.toString());
		} 
		catch (ParserConfigurationException e) {
			eDebug(e.toString());
		}
		catch (Exception s) {
			s.printStackTrace();
			return null;
		}

		// doc stays null after a SAX, I/O or configuration error, so the method then returns null,
		// the same result as the catch-all branch above.
		if (doc != null) {
			try {
				sessonPdf = new EsoSession();

				Element docEle = doc.getDocumentElement();
				vDebug("Root element :" + docEle.getNodeName());

				NodeList nl = docEle.getChildNodes();
				// how much nodes
				for (int i = 0; i < nl.getLength(); i++) {
					try {

						Node elem = nl.item(i);
						if (elem.getNodeType() == Element.ELEMENT_NODE) {
							Element el = (Element) elem;
							String elName = el.getNodeName();
							// An element with no child node makes getFirstChild return null, the
							// call throws, and the catch below skips just that element.
							String elValue = el.getFirstChild().getNodeValue();


							// A repeated pdfslidespath or transcriptionspath element overwrites
							// the earlier value, so the last one in document order wins.
							if (elName.equals("pdfslidespath"))
							{
								sessonPdf.setPdfslidespath(elValue);
							}

							if (elName.equals("transcriptionspath"))
							{
								sessonPdf.setTranscriptionspath(elValue);
							}

						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			} catch (FactoryConfigurationError fce) {
				eDebug(fce.toString());

			}
		}
		return sessonPdf;
	}

	
	// Parses a full session with its slides and adds it to parsedData

	public boolean parseXml(InputStream in) {
		Document doc = null;
		boolean returnValue = false;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		/* Parse the InputStream */
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(true);
			dbf.setExpandEntityReferences(false);
			dbf.setIgnoringComments(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(in);
		} catch (SAXException e) {
			eDebug(e.toString());
		} catch (IOException e) {
			eDebug(e.toString());
		} catch (ParserConfigurationException e) {
			eDebug(e.toString());
		}
		catch (Exception s) {
		}
		/* Valid input stream */
		if (doc != null) {
			// True means only that the stream parsed; elements that throw are skipped one by one
			// and still leave a true result.
			returnValue = true;
			try {
				Element docEle = doc.getDocumentElement();
				vDebug("Root element :" + docEle.getNodeName());
				EsoSession session =new EsoSession();

				NodeList nl = docEle.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					try {

						Node elem = nl.item(i);
						if (elem.getNodeType() == Element.ELEMENT_NODE) {
							Element el = (Element) elem;
							String elName = el.getNodeName();
							String elValue = el.getFirstChild().getNodeValue();

							if (elName.equals("mediapath"))
							{
								try {
									session.setMediapath(elValue);


								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (elName.equals("slides"))
							{

								// getElementsByTagName searches all descendants, so slide elements
								// nested at any depth under slides are collected in document
								// order.
								NodeList ENodes = el.getElementsByTagName("slide");
								for (int j = 0; j < ENodes.getLength(); j++) 
								{
									try {
										 Slide slide =new Slide();
										Node currentNode = ENodes.item(j);
										NamedNodeMap nm = currentNode.getAttributes();
										for (int k = 0; k < nm.getLength(); k++) {
											Attr attr = (Attr) nm.item(k);
											if (attr.getName().equals("title"))
											{
												slide.setTitle(attr.getValue());
											}
											if (attr.getName().equals("path"))
											{
												slide.setSlidepath(attr.getValue());

											}

											if (attr.getName().equals("time"))
											{
												// Parsing "12" gives 12, but a value like "1.5" or
												// "" throws NumberFormatException, which the catch
												// below takes, so that slide is never added.
												slide.setTime(Integer.parseInt(attr.getValue()));

											}

										}
										// Runs only after every attribute is read, so a slide is
										// added whole or not at all; several slides elements all
										// add to the same session.
										session.addSlide(slide);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}

							if (elName.equals("pdfslidespath"))
							{
								session.setPdfslidespath(elValue);
							}
							
							
							
							if (elName.equals("subtitlespath"))
							{
								session.setSubtitlespath(elValue);
							}

							if (elName.equals("transcriptionspath"))
							{
								session.setTranscriptionspath(elValue);
							}
							
							if (elName.equals("externalvideo"))
							{
								session.setExternalvideo(elValue);
							}


						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The session is added even when no recognised element was found, leaving its
				// fields at whatever EsoSession starts with.
				this.parsedData.add(session);
			} catch (FactoryConfigurationError fce) {
				eDebug(fce.toString());
			}
		}
		return returnValue;
	}

	

}
