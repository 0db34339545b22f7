/*
 * Stand-in de la bibliothèque SSV du lecteur SESAM-Vitale (libssvlux.so) : configuration, horloge
 * du lecteur, lecture des cartes PS et Vitale, TLA et factures PdT, formatage et sécurisation des
 * factures. Tout est lu sur le lecteur simulé de la bibliothèque GALSS simulée (galss.c).
 * Les zones de sortie sont allouées ici et rendues par SSV_LibererZoneMemoire.
 */
#include "lecteur.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define VERSION_SSV "1.40"
/* Groupe d'identification du TLA : version du cahier des charges, nombre de groupes TLA, BEN, PDT */
#define GROUPE_TLA 62
/* Groupes de la carte Vitale : assuré, bénéficiaires ; ChargerDonneesTLA les range en bénéficiaires */
#define EST_BENEFICIAIRE(num) ((num) == 101 || (num) == 104)

static int initialise = 0;

int SSV_InitLIB2(const char *sesamIni)
{
	FILE *f = sesamIni ? fopen(sesamIni, "r") : NULL;
	if (f == NULL) return ERR_NON_INITIALISE;
	fclose(f);
	lecteur_init(sesamIni);
	initialise = 1;
	return OK;
}

int SSV_TermLIB(void)
{
	VERIFIER_INIT();
	initialise = 0;
	return OK;
}

void SSV_LibererZoneMemoire(void *zone)
{
	free(zone);
}

/* Ressources connues, carte PS présente et son code porteur donné : ce que demandent les appels signés */
static int controle_ps(const char *ps, const char *lecteur, const char *code, Tampon *cps)
{
	char codeCarte[32] = "";
	int ret = lecteur_ressource(ps);
	if (ret == OK) ret = lecteur_ressource(lecteur);
	if (ret == OK) ret = lecteur_carte(COUPLEUR_PS, cps, codeCarte, sizeof codeCarte);
	if (ret != OK) return ret;
	if (code == NULL || *code == 0) return ERR_CODE_ABSENT;
	return strcmp(code, codeCarte) == 0 ? OK : ERR_CODE_FAUX;
}

static int signer(const char *ps, const char *lecteur, const char *code)
{
	Tampon cps = {NULL, 0};
	int ret = controle_ps(ps, lecteur, code, &cps);
	free(cps.octets);
	return ret;
}

int SSV_LireConfig(void **sortie, unsigned int *taille)
{
	char cps[256] = "", vitale[256] = "", protocole[256] = "", canaux[16] = "", galss[1024];
	const char *version[] = {"SSV", VERSION_SSV}, *lecteurCPS[] = {cps, "2"}, *lecteurVitale[] = {vitale, "1"}, *pss[] = {protocole, canaux};
	Tampon t = {NULL, 0};
	VERIFIER_INIT();
	ini_lire(lecteur_sesamIni(), "LECTEUR", "pcscCPS", cps, sizeof cps);
	ini_lire(lecteur_sesamIni(), "LECTEUR", "pcscVitale", vitale, sizeof vitale);
	lecteur_chemin("galss.ini", galss, sizeof galss);
	ini_lire(galss, "PROTOCOLE0", "NomLib", protocole, sizeof protocole);
	ini_lire(galss, "CONFIG", "NbCanaux", canaux, sizeof canaux);
	tampon_groupe(&t, GROUPE_VERSION, version, 2);
	tampon_groupe(&t, 67, lecteurCPS, 2);
	tampon_groupe(&t, 67, lecteurVitale, 2);
	tampon_groupe(&t, 61, pss, 2);
	return rendre(&t, OK, sortie, taille);
}

/* Horloge du lecteur : celle de l'hôte décalée de « decalage » secondes (lecteur.etat) */
int SSV_LireDateLecteur(const char *lecteur, void **sortie, unsigned int *taille)
{
	char texte[16], *decalage;
	time_t t;
	Tampon date = {NULL, 0};
	int ret;
	VERIFIER_INIT();
	if ((ret = lecteur_ressource(lecteur)) != OK) return ret;
	decalage = etat_lire("decalage");
	t = time(NULL) + (decalage ? atol(decalage) : 0);
	free(decalage);
	strftime(texte, sizeof texte, "%Y%m%d%H%M", localtime(&t));
	tampon_ajouter(&date, texte, strlen(texte));
	return rendre(&date, OK, sortie, taille);
}

/* dateHeure : aaaaMMjjHHmm */
int SSV_MajDateLecteur(const char *lecteur, const char *dateHeure)
{
	struct tm tm;
	char decalage[32];
	int ret;
	VERIFIER_INIT();
	if ((ret = lecteur_ressource(lecteur)) != OK) return ret;
	memset(&tm, 0, sizeof tm);
	if (dateHeure == NULL || strlen(dateHeure) != 12 || strspn(dateHeure, "0123456789") != 12
			|| sscanf(dateHeure, "%4d%2d%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min) != 5)
		return ERR_DONNEES;
	tm.tm_year -= 1900;
	tm.tm_mon -= 1;
	tm.tm_isdst = -1;
	snprintf(decalage, sizeof decalage, "%ld", (long) (mktime(&tm) - time(NULL)));
	etat_ecrire("decalage", decalage);
	return OK;
}

int SSV_LireCartePS(const char *ps, const char *lecteur, const char *codePorteur, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	VERIFIER_INIT();
	return rendre(&t, controle_ps(ps, lecteur, codePorteur, &t), sortie, taille);
}

static int lire_vitale(const char *ps, const char *lecteur, const char *codePorteur, const char *ressourceVitale, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	char rien[8];
	int ret = lecteur_ressource(ressourceVitale);
	if (ret == OK) ret = signer(ps, lecteur, codePorteur);
	if (ret == OK) ret = lecteur_carte(COUPLEUR_VITALE, &t, rien, sizeof rien);
	return rendre(&t, ret, sortie, taille);
}

int SSV_LireDroitsVitale(const char *ps, const char *lecteur, const char *codePorteur, const char *dateConsultation, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return lire_vitale(ps, lecteur, codePorteur, NULL, sortie, taille);
}

int SSV_LireDroitsVitaleMica(const char *ps, const char *lecteur, const char *codePorteur, const char *dateConsultation, const char *ressourceVitale, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return lire_vitale(ps, lecteur, codePorteur, ressourceVitale, sortie, taille);
}

/* ---------------------------------------------------------------- TLA et factures PdT (lecteur.etat) */

static int nombre_groupes(const char *cle)
{
	Tampon t = {NULL, 0};
	int n;
	etat_lire_octets(cle, &t);
	n = groupe_nombre(t.octets, t.taille);
	free(t.octets);
	return n;
}

int SSV_IdentifierTLA(const char *lecteur, const char *versionCdc, void **sortie, unsigned int *taille)
{
	char tla[16], ben[16], pdt[16];
	const char *champs[] = {versionCdc ? versionCdc : "", tla, ben, pdt};
	Tampon t = {NULL, 0};
	int ret;
	VERIFIER_INIT();
	if ((ret = lecteur_ressource(lecteur)) != OK) return ret;
	snprintf(tla, sizeof tla, "%d", nombre_groupes("TLA"));
	snprintf(ben, sizeof ben, "%d", nombre_groupes("BEN"));
	snprintf(pdt, sizeof pdt, "%d", nombre_groupes("PDT"));
	tampon_groupe(&t, GROUPE_TLA, champs, 4);
	return rendre(&t, OK, sortie, taille);
}

/* Les groupes de bénéficiaires (101, 104) vont en BEN, les autres en TLA ; chacun remplace l'ancien */
int SSV_ChargerDonneesTLA(const char *lecteur, const unsigned char *entree, unsigned int tailleEntree)
{
	Tampon tla = {NULL, 0}, ben = {NULL, 0};
	size_t pos = 0;
	Groupe g;
	int ret;
	VERIFIER_INIT();
	if ((ret = lecteur_ressource(lecteur)) != OK) return ret;
	while (groupe_suivant(entree, tailleEntree, &pos, &g))
		tampon_ajouter(EST_BENEFICIAIRE(g.num) ? &ben : &tla, entree + g.debut, g.fin - g.debut);
	etat_ecrire_octets("TLA", tla.octets, tla.taille);
	etat_ecrire_octets("BEN", ben.octets, ben.taille);
	free(tla.octets);
	free(ben.octets);
	return OK;
}

static int decharger(const char *ps, const char *lecteur, const char *code, const char *cle, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	int ret = signer(ps, lecteur, code);
	if (ret == OK) etat_lire_octets(cle, &t);
	return rendre(&t, ret, sortie, taille);
}

int SSV_DechargerFSETLA(const char *ps, const char *lecteur, const char *code, const char *numFacturation, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return decharger(ps, lecteur, code, "TLA", sortie, taille);
}

int SSV_DechargerBeneficiaires(const char *ps, const char *lecteur, const char *code, const char *numFacturation, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return decharger(ps, lecteur, code, "BEN", sortie, taille);
}

int SSV_ChargerFacturesPdT(const char *lecteur, const char *numFacturation, const unsigned char *entree, unsigned int tailleEntree)
{
	int ret;
	VERIFIER_INIT();
	if ((ret = lecteur_ressource(lecteur)) != OK) return ret;
	etat_ecrire_octets("PDT", entree, tailleEntree);
	etat_ecrire("PDT.facturation", numFacturation ? numFacturation : "");
	return OK;
}

/* Rend les factures PdT chargées pour ce numéro de facturation */
int SSV_DechargerFacturesPdT(const char *ps, const char *lecteur, const char *code, const char *numFacturation,
		const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	char *facturation;
	int ret;
	VERIFIER_INIT();
	ret = signer(ps, lecteur, code);
	facturation = etat_lire("PDT.facturation");
	if (ret == OK && facturation != NULL && strcmp(facturation, numFacturation ? numFacturation : "") == 0) etat_lire_octets("PDT", &t);
	free(facturation);
	return rendre(&t, ret, sortie, taille);
}

/* typeDonnee : TLA, BEN ou PDT */
int SSV_EffacerTLA(const char *ps, const char *lecteur, const char *code, const char *numFacturation, const char *typeDonnee)
{
	static const char *types[] = {"TLA", "BEN", "PDT"};
	int i, ret;
	VERIFIER_INIT();
	for (i = 0; i < 3 && (typeDonnee == NULL || strcasecmp(typeDonnee, types[i]) != 0); i++);
	if (i == 3) return ERR_DONNEES;
	if ((ret = signer(ps, lecteur, code)) == OK) etat_ecrire(types[i], NULL);
	return ret;
}

/* ---------------------------------------------------------------- factures : rendent les groupes reçus */

int SSV_TraduireFSE(const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}

int SSV_TraduireARL(const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}

int SSV_FormaterFichier(const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}

int SSV_ChargerAppli(const char *lecteur, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(lecteur_ressource(lecteur), entree, tailleEntree, sortie, taille);
}

int SSV_FormaterFactures(const char *ps, const char *lecteur, const char *code, char factureACreer, char modeSecur,
		const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(signer(ps, lecteur, code), entree, tailleEntree, sortie, taille);
}

int SSV_SecuriserFacture(const char *ps, const char *lecteur, const char *code, char noLogiqueSituation, const char *numFacturation,
		const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(signer(ps, lecteur, code), entree, tailleEntree, sortie, taille);
}

int SSV_FormaterLot(const char *ps, const char *lecteur, const char *code,
		const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(signer(ps, lecteur, code), entree, tailleEntree, sortie, taille);
}
