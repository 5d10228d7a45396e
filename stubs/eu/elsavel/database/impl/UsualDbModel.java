// Stand-in for the maker's library: a model whose public fields are its columns, as SqlDatabase maps them.
package eu.elsavel.database.impl;

import eu.elsavel.database.pojodb.Model;

public abstract class UsualDbModel implements Model
{
}
