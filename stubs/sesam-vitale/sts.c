/*
 * Stand-in de la bibliothèque STS du lecteur SESAM-Vitale (libstslux.so), l'aide à la tarification :
 * une version ; l'assistance et la tarification rendent les groupes reçus.
 * Les zones de sortie sont allouées ici et rendues par STS_LibererZoneMemoire.
 */
#include "lecteur.h"

#include <stdlib.h>

#define VERSION_STS "1.40"

static int initialise = 0;

int STS_InitLIB(const char *sesamIni)
{
	lecteur_init(sesamIni);
	initialise = 1;
	return OK;
}

int STS_TermLIB(void)
{
	VERIFIER_INIT();
	initialise = 0;
	return OK;
}

void STS_LibererZoneMemoire(void *zone)
{
	free(zone);
}

int STS_LireVersion(void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_version("STS", VERSION_STS, sortie, taille);
}

int STS_Assistance(char motifAppel, int porteeAppel, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}

int STS_Tarification(char motifAppel, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}
