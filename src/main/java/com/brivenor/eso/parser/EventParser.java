/*
 * Fetches an XML document from a URL and turns each "event" element into an Event appended to a
 * list held by the instance. parseXml builds a DOM with external entity features switched off,
 * then walks each event's child elements by tag name. From them it fills the date, the two integer
 * fields, the text fields and the expert, discussant and keyword lists. getParsedData returns that
 * same list, so it holds results only after parseXml has run, and repeated calls add to it rather
 * than replace it.
 */
package com.brivenor.eso.parser;

import android.util.Log;

import com.brivenor.eso.obj.Event;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventParser {

	static void vDebug(String debugString) {
		Log.v("DomParsing", debugString + "\n");
	}

	static void eDebug(String debugString) {
		Log.e("DomParsing", debugString + "\n");
	}

	/**
	 * Never cleared, so each successful parseXml call appends to whatever earlier calls left here.
	 */
	ArrayList<Event> parsedData = new ArrayList<Event>();

	public ArrayList<Event> getParsedData() {
		return parsedData;
	}

	/*
    Returns false if no document could be loaded from the given URL,
    true otherwise; single entries that fail to parse are skipped.
	 */	
	public boolean parseXml(String xmlUrl){	
		Document doc = null;
		// Reads the day first, then the month, then a four-digit year.
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// keep external entities of the fetched document from being resolved
			try {
				// If the factory rejects either feature name, the exception is swallowed and
				// parsing goes on with the factory's default entity handling.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Any failure up to here leaves doc null, so the method returns false; exceptions
			// outside the three listed types are dropped without logging.
			doc = db.parse(new URL(xmlUrl).openStream());
		} catch (SAXException e) {
			eDebug(e.toString());
		} catch (IOException e) {
			eDebug(e.toString());
		} catch (ParserConfigurationException e) {
			eDebug(e.toString());
		} catch (Exception e) {
		}

		if (doc != null) {
			try{
				Element root = doc.getDocumentElement();            
				vDebug("Root element :" + root.getNodeName());

				// getElementsByTagName searches all descendants, so event elements at any depth
				// are collected, not only direct children of the root.
				NodeList entry = root.getElementsByTagName("event");

				for (int i = 0; i < entry.getLength(); i++) {
					try{
						Node eventNode = entry.item(i);


						Event newEvent = new Event();
						Element element = (Element) eventNode;
						NodeList itemDetails = eventNode.getChildNodes();
						

						for (int j = 0; j < itemDetails.getLength(); j++) {
							try{
								Node node = itemDetails.item(j);
								// Text nodes, such as the whitespace between tags, are skipped so
								// only element children are read.
								if (node.getNodeType() == Node.ELEMENT_NODE) {// if it's not just an empty space	
									Element detail = (Element) node;

									String nodeName = detail.getNodeName(); //get the name of each node
									// An empty element has no first child, so this throws and the
									// surrounding catch skips just that one field.
									String nodeValue = detail.getFirstChild().getNodeValue(); //get the value we're looking for
									if (nodeName.equals("eventdate")) {
										try{
											Date datetime = formatter.parse(nodeValue);
											newEvent.setEvent_date(datetime);
										}catch(Exception e){
										}
									}
									if (nodeName.equals("eventid")) {
										try{
											// trim lets " 12 " parse as 12; non-numeric text
											// leaves the id unset, but the event is still kept.
											int id = Integer.parseInt (nodeValue.trim()) ;
											newEvent.setEvent_id(id);	
										}catch(Exception e){
										}
									}
									if (nodeName.equals("eventcme")) {
										try{
											int cme = Integer.parseInt (nodeValue.trim()) ;
											newEvent.setEvent_cme(cme);	
										}catch(Exception e){
										}
									}
									if (nodeName.equals("pdffilepath")) {
										newEvent.setPdffilepath(nodeValue);	
									}
									if (nodeName.equals("name")) {
										newEvent.setName(nodeValue);
									}
									if (nodeName.equals("from")) {
										newEvent.setFrom(nodeValue);
									}
									if(nodeName.equals("experts")){
										// Collects matching descendants of this element, and an
										// empty expert element is skipped by the catch inside the
										// loop.
										NodeList sub_entry = detail.getElementsByTagName("expert");

										for (int s = 0; s < sub_entry.getLength(); s++) {
											try{
												String expert = sub_entry.item(s).getFirstChild().getNodeValue();

												newEvent.addExpert(expert);
											}catch (Exception e){
											}
										}
									}
									if(nodeName.equals("discussants")){
										NodeList sub_entry = detail.getElementsByTagName("discussant");

										for (int s = 0; s < sub_entry.getLength(); s++) {
											try{
												String discussant = sub_entry.item(s).getFirstChild().getNodeValue();

												newEvent.addDiscussant(discussant);
											}catch (Exception e){
											}
										}
									}
									if(nodeName.equals("keywords")){
										NodeList sub_entry = detail.getElementsByTagName("keyword");

										for (int s = 0; s < sub_entry.getLength(); s++) {
											try{
												String keyword = sub_entry.item(s).getFirstChild().getNodeValue();

												newEvent.addKeyword(keyword);
											}catch (Exception e){
											}
										}
									}						
								}
							}catch(Exception e){
							}
						}

						// Added even if every field failed, so an entry may carry only the
						// defaults of a new Event.
						parsedData.add(newEvent);
					}
					catch(Exception e){
					}
				}
			}catch(FactoryConfigurationError e){
				eDebug(e.toString());
			}

			// true means a document was loaded, even when it held no events.
			return true;		
		}
		return false;
	}
}
