<cfcomponent persistent="true" indexable="true">
    <cfproperty name="id" fieldtype="id" ormtype="integer">
    <cfproperty name="title" ormtype="string" indexable="true" indexstore="yes" indexboost="2">
    <cfproperty name="summary" ormtype="string" indexable="true">
    <cfproperty name="price" ormtype="double" indexable="true">
    <cfproperty name="author" fieldtype="many-to-one" cfc="Author" indexable="true">
</cfcomponent>
