<cfcomponent persistent="true" indexable="true" autoindex="false">
    <cfproperty name="id" fieldtype="id" ormtype="integer">
    <cfproperty name="name" ormtype="string" indexable="true" indexstore="yes">
</cfcomponent>
