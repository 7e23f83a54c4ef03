<cfcomponent persistent="true" indexable="true">
    <cfproperty name="id" fieldtype="id" ormtype="integer">
    <cfproperty name="title" ormtype="string" indexable="true" indexstore="yes" indexboost="2">
    <cfproperty name="summary" ormtype="string" indexable="true" indexfieldname="abstract">
    <cfproperty name="isbn" ormtype="string" indexable="true" indextokenize="false" indexstore="yes">
    <cfproperty name="note" ormtype="string" indexstore="yes">
    <cfproperty name="price" ormtype="double" indexable="true" indextokenize="false" indexstore="yes">
    <cfproperty name="pages" ormtype="integer" indexable="true">
    <cfproperty name="published" ormtype="date" indexable="true">
    <cfproperty name="author" fieldtype="many-to-one" cfc="Author" indexable="true">
</cfcomponent>
