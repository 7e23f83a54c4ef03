/*
 * Runs a full-text search over one entity's Lucene index and turns the hits into result
 * structures. executeQuery builds the query: it rewrites the user text when specific fields are
 * named, parses it, and swaps text range queries on numeric fields for point range queries. It
 * then creates a QueryResult, which fetches the top hits lazily and grows the fetch as later
 * indexes are read. getResult and getOfflineResult page through that QueryResult using the
 * "offSet" and "maxResults" options. getResult loads ORM entities by their stored ids, while
 * getOfflineResult returns stored field values. Both can attach highlighted context fragments, and
 * both need executeQuery to have run first.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.lucene.HighlighterUtil;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;

public class SearchQueryExecutor {

	/**
	 * Size of the first hit fetch; reading a hit past it makes QueryResult.scoreDoc run a larger
	 * search.
	 */
	private static final int RESULT_RETRIEVAL_SIZE= 50;

	private String userQuery;
	private List<String> fieldsTobeQueried;
	/**
	 * Keys read from this map are "sort", "offSet", "maxResults", "maxCharForContext",
	 * "maxBestMatch", "contextHighlightBegin" and "contextHighlightEnd".
	 */
	private Map options;

	private String luceneQueryString;
	private QueryResult queryResult;
	private int resultSize = RESULT_RETRIEVAL_SIZE;

	private EntityWorkSpace entityWorkSpace;

	private static final String OR_STRING = " OR ";
	/**
	 * Shared by every executor; EntityLoader has no fields, so one instance serves all calls.
	 */
	private static EntityLoader entityLoader = new EntityLoader();
	
	public static final String MAX_RESULT_COUNT = "MaxTotalCount";
	public static final String DATA="DATA";

	public SearchQueryExecutor(String userQuery, List<String> fieldsTobeQueried, Map options) {
		this.userQuery = userQuery;
		this.fieldsTobeQueried = fieldsTobeQueried;
		this.options = options;
	}

	/**
	 * Stores the workspace and the QueryResult on this executor; getResult and getOfflineResult
	 * read both, so they fail with a NullPointerException if called before this.
	 */
	public QueryResult executeQuery(EntityWorkSpace workSpace) throws IOException {
		this.entityWorkSpace = workSpace;
		Query query = buildLuceneQuery(workSpace);
		IndexSearcher searcher = new IndexSearcher(workSpace.getIndexReader());
		Sort sort = parseSortOption(workSpace);
		queryResult = new QueryResult(searcher, query, options, sort , resultSize,fieldsTobeQueried);
		return queryResult;
	}
	
    /*
     * When specific fields are queried, an unquoted query containing a space is searched as a phrase,
     * and an unquoted query ending in a wildcard is also searched as a quoted term.
     */

	private Query buildLuceneQuery(EntityWorkSpace workSpace) {
		QueryParser queryParser;
		// Every requested field is checked as indexable before parsing, so an unknown field fails
		// with "nonIndexableField" rather than silently matching nothing.
		if (fieldsTobeQueried!=null && fieldsTobeQueried.size() > 0) {
			CFCSearchMetadata smd = workSpace.getSearchMetadata();
			String indexableField;
			for (Iterator iterator = fieldsTobeQueried.iterator(); iterator.hasNext();) {
				indexableField = (String) iterator.next();
				if(! smd.isFieldIndexable(indexableField))	{ throw new ORMSearchException(RB.getString(this,"nonIndexableField",indexableField));	}
			}
			// Each unqualified term in the query is searched in every listed field.
			queryParser = new MultiFieldQueryParser(fieldsTobeQueried.toArray(new String[1]), workSpace.getFieldSpecificAnalyzer());
			if(!userQuery.startsWith("\"")){//If not starting with quotes, then it is not for quoted strings.
				// A space after the first character turns the text into a phrase, e.g. red car
				// becomes "red car"; a leading space does not count.
				if(userQuery.indexOf(" ")>0 ){//Has space, so treat it as quoted string.
					userQuery = "\"" + userQuery + "\"";
				}else if(userQuery.endsWith("*")){//wildcard search.
					// For example car* becomes (car* OR "car*"), matching either the wildcard
					// expansion or the literal quoted term.
					userQuery = "(" + userQuery + " OR \"" + userQuery+ "\")";//match the wildcard or the quoted term
				}
			}
		} else {
			queryParser = new QueryParser(null, workSpace.getFieldSpecificAnalyzer());
		}
		Query query;
		try {
			// Recorded before parsing so the parse-failure message shows the rewritten text, not
			// the original input.
			luceneQueryString = userQuery;
			query = queryParser.parse(userQuery);
			return processRangeQuery(workSpace, query);
		} catch (ParseException e) {
			throw new ORMSearchException(RB.getString(this,"luceneQueryParseFailed",luceneQueryString), e);
		}
	}
	 
	/**
	 * Walks the parsed query and replaces each TermRangeQuery, including those inside nested
	 * BooleanQuery clauses, with a numeric point range where the field is numeric. A BooleanQuery
	 * is rebuilt because its clauses cannot be changed in place; an empty one is returned as is.
	 */
	private Query processRangeQuery(EntityWorkSpace workSpace, Query query) {
		if(query instanceof TermRangeQuery){	query =  getNumericRangeQuery(workSpace, (TermRangeQuery)query); }
		else if(query instanceof BooleanQuery){
			List<BooleanClause> clauses =  ((BooleanQuery)query).clauses();
			if(clauses.size() > 0) {
				Query rangeQuery;
				BooleanQuery.Builder builder = new BooleanQuery.Builder();
				// Keeps the parsed query's coord setting so scoring of the rebuilt query matches
				// the original.
				builder.setDisableCoord(((BooleanQuery) query).isCoordDisabled());
				for (BooleanClause clause: clauses) {
					if(clause.getQuery() instanceof TermRangeQuery){
						rangeQuery = getNumericRangeQuery(workSpace, (TermRangeQuery)clause.getQuery());
						// A range on a non-numeric field comes back unchanged, so the original
						// clause is kept with its occur flag.
						if(!(rangeQuery instanceof TermRangeQuery)) { builder.add(rangeQuery, clause.getOccur()); }
						else { builder.add(clause); }
					}else if(clause.getQuery() instanceof BooleanQuery){
						// The recursive call rebuilds nested groups such as +(price:[1 TO 5] OR
						// qty:[2 TO 3]).
						builder.add(processRangeQuery(workSpace, (BooleanQuery)clause.getQuery()), clause.getOccur());
					}else{ builder.add(clause); }
				}
				return builder.build();
			}
		}
		return query;
	}

	/**
	 * Converts a text range on a field whose searchable type is INT, LONG, DOUBLE or FLOAT into an
	 * inclusive point range, because point queries take only inclusive bounds. Terms that do not
	 * parse as the field's type throw NumberFormatException.
	 */
	private Query getNumericRangeQuery(EntityWorkSpace workSpace, TermRangeQuery query) {
		// Sanity Check
		CFCSearchMetadata smd = workSpace.getSearchMetadata();
		String fieldName= query.getField();
		if(! smd.isFieldIndexable(fieldName))	{ throw new ORMSearchException(RB.getString(this,"nonIndexableField",fieldName));}
		SortField.Type type = smd.getIndexableField(fieldName).getSearchableFieldType();
		// An open-ended range has a null term; numeric types then take their least or greatest value.
		String lt = query.getLowerTerm() == null ? null : query.getLowerTerm().utf8ToString(); 
		String ht = query.getUpperTerm() == null ? null : query.getUpperTerm().utf8ToString(); 
		boolean minInclusive = query.includesLower() || lt == null;
		boolean maxInclusive =  query.includesUpper() || ht == null;
		Query nmQuery = null;
		switch (type) {
		case INT:
			int iht, ilt;
			ilt = lt == null ? Integer.MIN_VALUE : Integer.parseInt(lt);
			iht = ht == null ? Integer.MAX_VALUE : Integer.parseInt(ht);
			
			if(!minInclusive){
				// For example price:{10 TO 20} on an INT field becomes IntPoint range 11..19. An
				// exclusive bound at the extreme value makes addExact throw ArithmeticException
				// instead of wrapping.
				ilt = Math.addExact(ilt,1);
			}
			
			if(!maxInclusive){
				iht = Math.addExact(iht,-1);
			}
			nmQuery =  IntPoint.newRangeQuery(fieldName,ilt,iht);
			break;
		case DOUBLE:
			Double dht, dlt;
			dlt = lt == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(lt);
			dht = ht == null ? Double.POSITIVE_INFINITY : Double.parseDouble(ht);
			
			if(!minInclusive){
				// Floating-point exclusivity moves to the adjacent representable value, e.g. {1.0
				// TO 2.0} becomes [nextUp(1.0), nextDown(2.0)].
				dlt = Math.nextUp(dlt);
			}
			
			if(!maxInclusive){
				dht = Math.nextDown(dht);
			}
			nmQuery = DoublePoint.newRangeQuery(fieldName,dlt,dht);
			break;
		case LONG:
			long lht, llt;
			llt = lt == null ? Long.MIN_VALUE : Long.parseLong(lt);
			lht = ht == null ? Long.MAX_VALUE : Long.parseLong(ht);

			if(!minInclusive){
				llt = Math.addExact(llt,1);
			}
			
			if(!maxInclusive){
				lht = Math.addExact(lht,-1);
			}
			
			nmQuery =  LongPoint.newRangeQuery(fieldName,llt,lht);
			break;
		case FLOAT:
			Float fht, flt;
			flt = lt == null ? Float.NEGATIVE_INFINITY : Float.parseFloat(lt);
			fht = ht == null ? Float.POSITIVE_INFINITY : Float.parseFloat(ht);
			
			if(!minInclusive){
				flt = Math.nextUp(flt);
			}
			
			if(!maxInclusive){
				fht = Math.nextDown(fht);
			}
			nmQuery = FloatPoint.newRangeQuery(fieldName,flt,fht);
			break;
		}
		// Fields of any other type keep the original TermRangeQuery, which compares terms as text.
		return nmQuery != null ? nmQuery : query;
	}

	/**
	 * Returns null when no "sort" option is given, and the search then orders by relevance. A sort
	 * field must be indexable and not tokenized. It sorts as STRING unless the field has a
	 * declared type, in which case its searchable type is used.
	 */
	private Sort parseSortOption(EntityWorkSpace workSpace) {
		Sort sort = null;
		IndexableField indexableField;
		String sortStringValue = (String) options.get("sort");
		if (sortStringValue != null) {
			indexableField = workSpace.getSearchMetadata().getIndexableField(sortStringValue);
			if (indexableField == null || indexableField.isIndextokenize()) { throw new ORMSearchException( RB.getString(this,"invalidSortField", sortStringValue)); }
			SortField.Type type = SortField.Type.STRING;
			if (indexableField.getType() != null) {
				SortField.Type fieldType = indexableField.getSearchableFieldType();
				// look at sort by score  
				if (fieldType != SortField.Type.SCORE) {
					type = fieldType;
				}  
			} 
			sort = new Sort(new SortField(sortStringValue, type));
		}
		return sort;
	}

	/**
	 * Loads ORM entities for the hits of the last executeQuery call.
	 */
	public Map getResult() {
		return entityLoader.load(entityWorkSpace, queryResult);
	}

	/**
	 * Returns stored index values instead of loading entities, so every selected field must be
	 * storable; the first one that is not aborts with "nonStorableField" before any hit is read.
	 */
	public Map getOfflineResult(List<String> fieldsTobeSelected) {
		String entityName = entityWorkSpace.getEntityName();
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		for (Iterator iterator = fieldsTobeSelected.iterator(); iterator .hasNext();) {
			String fieldName = (String) iterator.next();
			if (!smd.isFieldStorable(fieldName)) {
				throw new ORMSearchException(RB.getString(this,"nonStorableField",fieldName));
			}
		}
		String fieldName;
		String fieldValue;

		//Compute result to skip.
		int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
		// For example, with 120 total hits, offSet 100 and maxResults 50, resultCount is 20 and
		// stays 20. An offset past the hit count makes it negative and no rows are returned.
		int resultCount = queryResult.totalHits - firstResultIndex;
		//Compute result to take.
		int maxResults =  getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
		resultCount = ( maxResults < resultCount) ? maxResults: resultCount;

		Struct result = new Struct(2);
		result.put(MAX_RESULT_COUNT, new Integer(queryResult.totalHits));
		List<Struct>  entityDataList = new ArrayList<Struct>(queryResult.totalHits);
		result.put(DATA, entityDataList);
		int i = firstResultIndex;
		// doc(i) runs before getDocScore(i) because doc goes through scoreDoc, which enlarges
		// topDocs when i lies beyond the hits fetched so far.
		while(resultCount > 0){
			try{
				Document document = queryResult.doc(i);
				float docScore = queryResult.getDocScore(i);
				Struct struct = new Struct(fieldsTobeSelected.size());
				Map<String,Object> contextMap = new LinkedHashMap<String,Object>(0);
				for(Iterator iterator = fieldsTobeSelected.iterator(); iterator.hasNext();){
					// read values one by one and set in structure
					fieldName = (String)iterator.next();
					// A selected field missing from this document is left out of the entity struct
					// and gets no context.
					fieldValue = document.get(fieldName);
					if(fieldValue  != null ){
						struct.put(fieldName, fieldValue);
						getSearchContext(entityWorkSpace, queryResult, fieldName, fieldValue, contextMap);
					}
				}
				Struct recordData = new Struct(2);
				recordData.put("entity", struct);
				// The "context" key is added only when at least one field produced highlighted
				// fragments.
				if( ! contextMap.isEmpty()){	recordData.put("context", contextMap); }
				recordData.put("score", docScore);
				entityDataList.add(recordData);
				i++;
				resultCount--;
			}catch(Exception e){
				throw new ORMSearchException(RB.getString(this,"ResultsetParsingFailed"), e);
			}
		}
		return result;
	}

	/**
	 * Highlights the query terms in one stored field value and, if any fragments result, stores
	 * them under the field name. By default it asks for at most 5 fragments of about 100
	 * characters each.
	 */
	private static void getSearchContext(EntityWorkSpace workSpace, QueryResult queryResult, String fieldName,
			String fieldValue, Map<String, Object> contextMap) throws IOException {
		int fragmentSize = getNumericValueFromMap(queryResult.options, "maxCharForContext", 100);
		int fragmentNumber = getNumericValueFromMap(queryResult.options,"maxBestMatch", 5);
		String beginingMarkup = (String)queryResult.options.get("contextHighlightBegin");
		String endingMarkup = (String)queryResult.options.get("contextHighlightEnd");
		HighlighterUtil  highlighter = new HighlighterUtil();
		String [] fragments = highlighter.getFragmentsWithHighlightedTerms(workSpace.getAnalyzer(), queryResult.getQuery(), fieldName, fieldValue, fragmentNumber,fragmentSize);
		if(fragments.length > 0 ){
			// Both markup options must be set; otherwise the highlighter's bold tags are returned
			// unchanged.
			if (beginingMarkup != null && endingMarkup!= null) {
				for (int i = 0; i < fragments.length; i++) {
					// quoteReplacement makes "$" and "\" in the user's markup literal instead of
					// group references.
					fragments[i]= fragments[i].replaceAll("<b>|<B>", Matcher.quoteReplacement(beginingMarkup));
					fragments[i] = fragments[i].replaceAll("</b>|</B>", Matcher.quoteReplacement(endingMarkup));
				}
			}
			contextMap.put(fieldName, fragments);
		}
	}


	/**
	 * Returns the default when the key is missing or when Cast._int throws, so a value such as
	 * "abc" falls back silently.
	 */
	private static int getNumericValueFromMap(Map map, String key, int defaultValue){
		Object value = map.get(key);
		if( value != null ){
			try{ return Cast._int(value, false); }
			catch(Exception e){ return defaultValue; }
		}
		return defaultValue;
	}

	/*
	 * Each result fetched is an instance of this class. While querying initiation, set of hits are fetched and later when
	 * next hits are needed, they are fetched to avoid memory overload.
	 */
	public class QueryResult {

		private Query luceneQuery;
		private IndexSearcher searcher;
		private Map options;
		private Sort sort;
		private int totalHits;
		/**
		 * Holds only the hits fetched so far; scoreDocs.length can be smaller than totalHits.
		 */
		private TopDocs topDocs;
		private List<String> fieldsTobeQueried;

		public QueryResult(IndexSearcher searcher, Query preparedQuery, Map options, Sort sort,int resultSize,List<String> fieldsTobeQueried) throws IOException {
			this.luceneQuery = preparedQuery;
			this.searcher = searcher;
			this.options = options;
			this.sort = sort;
			this.fieldsTobeQueried = fieldsTobeQueried;
			// The first search must run before totalHits is read from topDocs.
			executeSearchCommand(resultSize);
			totalHits = topDocs.totalHits;
		}

		public List<String> getFieldsTobeQueried() {
			return fieldsTobeQueried;
		}

		public Document doc(int index) throws IOException {
			return searcher.doc(docId(index));
		}

		/**
		 * Indexes topDocs directly without growing it, so callers must first call doc or scoreDoc
		 * for the same index.
		 */
		public float getDocScore(int index) throws IOException{
			ScoreDoc scoreDoc = topDocs.scoreDocs[index];
			if(scoreDoc != null){ return scoreDoc.score;}
			return 0.0f;
		}

		public int docId(int index) throws IOException {
			return scoreDoc(index).doc;
		}

		public ScoreDoc scoreDoc(int index) throws IOException {
			if (index >= totalHits) {
				throw new ORMSearchException(RB.getString(this,"ResultIndexOutOfBound", index,totalHits ));
			} else if (index >= topDocs.scoreDocs.length) {
				// Doubling the index as the new fetch size, e.g. reading hit 50 after the first 50
				// re-runs the search for 100, avoids a new search on each following read.
				executeSearchCommand(2 * index);
			}
			return topDocs.scoreDocs[index];
		}

		public Query getQuery() {
			return luceneQuery;
		}

		private void executeSearchCommand(int size) throws IOException {
			if (sort == null) {
				topDocs = searcher.search(luceneQuery, size);
			} else {
				// Document scores are requested so a sorted search still reports a score per hit.
				topDocs = searcher.search(luceneQuery, size, sort, true, false);
			}
		}
	}

	public static class EntityLoader {

		public EntityLoader() {
		}

		/**
		 * Builds a map of id property names to stored id values for each hit in the requested page
		 * and loads the entity through the ORM. Hits whose entity no longer loads are skipped, yet
		 * still use up the page count, so DATA can hold fewer rows than requested while
		 * MaxTotalCount still reports every hit.
		 */
		public Map load(EntityWorkSpace workSpace, QueryResult queryResult) {
			String entityName = workSpace.getEntityName();
			CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
			IndexableField indexableField;
			Field field;
			String fieldName;
			String fieldValue;

			Struct result = new Struct(2);
			result.put(SearchQueryExecutor.MAX_RESULT_COUNT, new Integer(queryResult.totalHits));
			List<Struct> entityDataList = new ArrayList<Struct>(queryResult.totalHits);
			result.put(SearchQueryExecutor.DATA, entityDataList);

			//Compute result to skip.
			int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
			int resultCount = queryResult.totalHits - firstResultIndex;
			//Compute result to take.
			int maxResults =  getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
			resultCount = ( maxResults < resultCount) ? maxResults: resultCount;

			int i = firstResultIndex;
			try {
				while (resultCount > 0) {
					Document doc = queryResult.doc(i);
					float docScore = queryResult.getDocScore(i);

					Map<String, Object> pkMap = new HashMap<String, Object>();
					List<IndexableField> pks = smd.getIndexableIDFields();
					for (Iterator it = pks.iterator(); it.hasNext();) {
						indexableField = (IndexableField) it.next();
						field = (Field) doc.getField(indexableField.getIndexFieldName());
						if (field != null) {
							fieldValue = field.stringValue();
							if (fieldValue != null) {
								pkMap.put(indexableField.getName(), fieldValue);
							}
						}
					}

					// A null result leaves this hit out but still advances the index and the
					// remaining count.
					Object entity = ORMUtils.entityLoad(entityName, pkMap, true);
					if (entity != null) {
						Map<String, Object> contextMap = new LinkedHashMap<String, Object>(0);
						List<IndexableField> indexableFields;
						// Context comes from the fields named in the query; with none named, every
						// storable indexable field is used.
						if (queryResult.getFieldsTobeQueried() != null && !queryResult.getFieldsTobeQueried().isEmpty()) {
							for (Iterator iterator = queryResult.getFieldsTobeQueried().iterator(); iterator.hasNext();) {
								fieldName = (String) iterator.next();
								field = (Field) doc.getField(fieldName);
								if (field != null) {
									fieldValue = field.stringValue();
									if (fieldValue != null) {
										getSearchContext(workSpace,queryResult,fieldName, fieldValue, contextMap);
									}
								}
								
							}
						} else {
							indexableFields = smd.getIndexableFields();
							for (Iterator iterator = indexableFields.iterator(); iterator.hasNext();) {
								indexableField = (IndexableField) iterator.next();
								if (indexableField.isIndexStorable()) {
									fieldName = indexableField.getIndexFieldName();
									field = (Field) doc.getField(fieldName);
									if (field != null) {
										fieldValue = field.stringValue();
										if (fieldValue != null) {
											getSearchContext(workSpace,queryResult,fieldName, fieldValue, contextMap);
										}
									}
								}
							}
						}
						Struct recordData = new Struct(2);
						recordData.put("entity", entity);
						if (!contextMap.isEmpty()) {
							recordData.put("context", contextMap);
						}
						recordData.put("score", docScore);
						entityDataList.add(recordData);
					}
					i++;
					resultCount--;
				}
			} catch (Exception e) {
				// Any failure, including an out-of-range index or a failed load, ends the whole
				// page with "EntityLoadFailed".
				throw new ORMSearchException(RB.getString(this,"EntityLoadFailed"), e);
			}
			return result;
		}
	}
}
