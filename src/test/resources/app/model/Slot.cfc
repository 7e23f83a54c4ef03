<cfcomponent persistent="true" indexable="true">
    <cfproperty name="shelf" fieldtype="id" ormtype="string">
    <cfproperty name="place" fieldtype="id" ormtype="string">
    <cfproperty name="name" ormtype="string" indexable="true" indextokenize="false" indexboost="2">
</cfcomponent>
