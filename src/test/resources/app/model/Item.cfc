<cfcomponent persistent="true" indexable="true">
    <cfproperty name="id" fieldtype="id" ormtype="integer">
    <cfproperty name="name" ormtype="string" indexable="true" indexstore="yes">
</cfcomponent>
